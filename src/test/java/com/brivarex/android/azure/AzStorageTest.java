/*
 * Checks SAS uploads and downloads against a local Azurite, reading each result from the messages
 * the UnityPlayer class collects. setUp empties that list and makes a fresh SAS for the "saves"
 * container before every test. Each AzStorage call answers asynchronously, once to "Main Camera"
 * and once to "UUNI.EventReceiver", so every call is followed by await(2). This keeps a test's
 * messages from running into the next call's.
 */
package com.brivarex.android.azure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against Azurite on 127.0.0.1:10000, which stubs/with-azurite starts. */
@RunWith(RobolectricTestRunner.class)
public class AzStorageTest {
	String sas;

	/** A container's SAS URI that may read, write and create, as the game's server hands one out. */
	public static String containerSas(String name) throws Exception {
		// The development storage account addresses the local emulator, so no real account is
		// needed.
		CloudBlobContainer container = CloudStorageAccount.getDevelopmentStorageAccount()
				.createCloudBlobClient().getContainerReference(name);
		container.createIfNotExists();
		SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
		policy.setPermissions(EnumSet.of(SharedAccessBlobPermissions.READ, SharedAccessBlobPermissions.WRITE,
				SharedAccessBlobPermissions.CREATE));
		// The expiry is one hour ahead: 3600 * 1000 = 3,600,000 ms.
		policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3600 * 1000));
		// The signature is joined to the container URI with a "?" added here. The null argument
		// means no stored access policy is used.
		return container.getUri() + "?" + container.generateSharedAccessSignature(policy, null);
	}

	/** Waits for the next count UnitySendMessage calls, and gives them as "GameObject method JSON". */
	public static List<String> await(int count) throws InterruptedException {
		// The wait gives up after 60 s and returns whatever arrived, so a missing callback shows
		// up as a failed list comparison rather than a hang.
		long end = System.currentTimeMillis() + 60 * 1000;
		while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < end) {
			// Idling the main looper runs callbacks posted to the main thread, and the sleep gives
			// the background request time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		List<String> arrived = new ArrayList<>();
		for (String[] message : UnityPlayer.messages)
			arrived.add(String.join(" ", message));
		// Clearing makes the next await count from zero. Any extra messages already present are
		// returned here too.
		UnityPlayer.messages.clear();
		return arrived;
	}

	static List<String> toBoth(String method, String json) {
		// Each result is expected at both receivers with the same JSON.
		return List.of("Main Camera " + method + " " + json, "UUNI.EventReceiver " + method + " " + json);
	}

	@Before
	public void setUp() throws Exception {
		UnityPlayer.messages.clear();
		sas = containerSas("saves");
	}

	@Test
	public void uploadsAndDownloadsByContainerSas() throws Exception {
		AzStorage.UploadBlobBySas("u1", sas, "slot1.json", "gold=10");
		assertEquals(toBoth("AzureBlobUploadCompleted", "{\"OID\":\"u1\",\"Error\":false,\"ErrorMessage\":\"\"}"), await(2));
		AzStorage.UploadBlobBySas("u2", sas, "slot2.json", "farm");
		await(2);
		AzStorage.DownloadBlobBySas("d1", sas, "slot1.json");
		assertEquals(toBoth("AzureBlobDownloadCompleted",
				"{\"OID\":\"d1\",\"Error\":false,\"ErrorMessage\":\"\",\"Content\":\"gold=10\"}"), await(2));
	}

	@Test
	public void downloadedQuotesBackslashesAndLineBreaksStayJson() throws Exception {
		AzStorage.UploadBlobBySas("u5", sas, "note.txt", "say \"hi\" \\ bye\n");
		await(2);
		AzStorage.DownloadBlobBySas("d5", sas, "note.txt");
		// Strips the first message's receiver and method prefix so the rest parses as JSON. This
		// shows quotes, backslashes and a newline come back escaped.
		String json = await(2).get(0).substring("Main Camera AzureBlobDownloadCompleted ".length());
		assertEquals("say \"hi\" \\ bye\n", new JSONObject(json).getString("Content"));
	}

	@Test
	public void blobSasWithEmptyBlobName() throws Exception {
		// Inserting the blob path before the query turns the container SAS into a blob URI. The
		// empty blob name then has to fall back to the blob named in that URI, which the round
		// trip below expects.
		String blobSas = sas.replace("/saves?", "/saves/own.txt?");
		AzStorage.UploadBlobBySas("u3", blobSas, "", "barn");
		await(2);
		AzStorage.DownloadBlobBySas("d3", blobSas, "");
		assertEquals(toBoth("AzureBlobDownloadCompleted",
				"{\"OID\":\"d3\",\"Error\":false,\"ErrorMessage\":\"\",\"Content\":\"barn\"}"), await(2));
	}

	@Test
	public void missingBlobGivesAnError() throws Exception {
		// A missing blob still answers at both receivers, with Error true, the service's message
		// and an empty Content.
		AzStorage.DownloadBlobBySas("d4", sas, "missing.txt");
		assertEquals(toBoth("AzureBlobDownloadCompleted",
				"{\"OID\":\"d4\",\"Error\":true,\"ErrorMessage\":\"The specified blob does not exist.\",\"Content\":\"\"}"), await(2));
	}
}
