/*
 * Downloads each incoming voice message on its own thread into the cache directory. Back on the
 * main thread it queues the file path, acknowledges it to the server and asks the radio controller
 * to play. The queue is shared with the radio, which plays the paths in order. A download that
 * fails is only logged, so nothing is queued or acknowledged for it.
 */
package com.zenvobex.android.taxista.genericdriver.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ivory.WebRequestMaker;
import com.splunk.mint.Mint;
import com.technorides.common.application.CommonSettings;
import com.technorides.common.audio.RadioStateMachine;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Incoming audio messages: each file is fetched from the message's url, queued, played by the
 * radio in turn and acknowledged to the server.
 */
public class VoiceMessagesController {

	private final Context context;
	private final RadioStateMachine machine;
	private final ConcurrentLinkedQueue<String> queue;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public VoiceMessagesController(Context context, RadioStateMachine machine, ConcurrentLinkedQueue<String> queue) {
		this.context = context;
		this.machine = machine;
		this.queue = queue;
	}

	/**
	 * For AlertNewAudio and AlertNewAudioBroadcast; the ack carries the logged-in driver's id.
	 */
	public void onNewAudio(JSONObject message) {
		// The driver id is read on the calling thread before the download starts, so the
		// acknowledgement names whoever was logged in when the message arrived.
		final String driverId = DriverServiceImpl.getInstance(context).getCredentials().id;
		final String url = message.optString("url");
		final String filename = message.optString("filename");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getName keeps only the last path element of filename, so the file lands
					// directly in the cache directory.
					final File file = fetch(url, new File(context.getCacheDir(), new File(filename).getName()));
					// Queueing, the acknowledgement and playback run on the main looper, in that
					// order, after the file is fully written.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							queue.add(file.getAbsolutePath());
							DriverSocketMessageSender.getInstance(DriverServiceImpl.getInstance(context))
									.ackAudioReceived(filename, driverId);
							// Without a registered controller the path stays queued and nothing
							// plays now.
							if (machine.getController() != null) {
								machine.getController().play();
							}
						}
					});
				} catch (Exception e) {
					Mint.logException(e);
				}
			}
		}, "VoiceMessageFetch").start();
	}

	/**
	 * GETs the url (absolute, or relative to the HTTP base) into the file.
	 */
	private static File fetch(String url, File file) throws Exception {
		// java.net.URL resolution means an absolute url replaces the host, while a relative one is
		// joined to CommonSettings.API.HOST.
		HttpResponse response = new WebRequestMaker().get(new URL(new URL(CommonSettings.API.HOST), url).toString(),
				Quick.<String, String>map(), Quick.<String, String>map(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// Any status other than 200 throws, so no file is written for it.
			throw new IllegalStateException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			response.getEntity().writeTo(out);
		} finally {
			// The stream is closed even when writing fails.
			out.close();
		}
		return file;
	}
}
