package de.taldevan.marinenavigator.ais;

import android.util.Log;

import de.taldevan.marinenavigator.ais.message.AisMessage;
import de.taldevan.marinenavigator.ais.message.AisMessage.SentenceAssembler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Receives AIS sentences as UDP datagrams on a local port until interrupted.
 */
public class UdpListenerTask implements Runnable {

	private static final String LOG_TAG = UdpListenerTask.class.getName();

	private WeakReference<AisService> serviceRef;
	private int port;

	public UdpListenerTask(WeakReference<AisService> serviceRef, int port) {
		this.serviceRef = serviceRef;
		this.port = port;
	}

	@Override
	public void run() {
		DatagramSocket serverSocket = null;
		try {
			serverSocket = new DatagramSocket(port);
			serverSocket.setSoTimeout(1000);
			// Reused for every datagram. Longer datagrams are cut to 1024 bytes.
			final byte[] buf = new byte[1024];
			while (!Thread.interrupted()) {
				try {
					// A one-second receive timeout ends here and starts a new assembler, so
					// fragments not yet completed are dropped.
					SentenceAssembler sa = new SentenceAssembler();
					while (!sa.isComplete()) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						serverSocket.receive(packet);
						String sentences = new String(packet.getData(), 0, packet.getLength());
						// One datagram may carry several newline-separated sentences. A trailing
						// carriage return is ignored by addSentence. A sentence after a complete
						// message starts the next message.
						for (String sentence : sentences.split("\\n")) {
							Log.i(LOG_TAG, "Received: " + sentence);
							if (sa.isComplete()) {
								dispatch(sa);
								sa = new SentenceAssembler();
							}
							sa.addSentence(sentence);
						}
					}
					dispatch(sa);
				} catch (InterruptedIOException e) {
					// just continue
				} catch (AisException e) {
					Log.e(LOG_TAG, "AisParseException", e);
				}
			}
			// A normal shutdown notifies without the one-second delay below.
			notifyFinished();
			return;
		} catch (SocketException e) {
			Log.e(LOG_TAG, "Cannot open server socket", e);
		} catch (final IOException e) {
			Log.e(LOG_TAG, "Failure reading data from socket", e);
		} catch (final IllegalArgumentException e) {
			Log.e(LOG_TAG, "Illegal argument exception", e);
		} finally {
			if (serverSocket != null) {
				serverSocket.close();
			}
		}
		// after a failure wait a second before notifying the service
		try {
			Thread.sleep(1000);
		} catch (final InterruptedException e1) {
			// nothing to do
		}
		notifyFinished();
	}

	/**
	 * Builds the assembled message and hands it to the service, while there is one.
	 */
	private void dispatch(SentenceAssembler sa) throws AisException {
		AisMessage aisMsg = sa.build();
		if (aisMsg != null) {
			AisService service = serviceRef.get();
			if (service != null) {
				service.dispatchMessage(aisMsg);
			}
		}
	}

	private void notifyFinished() {
		AisService service = serviceRef.get();
		if (service != null) {
			service.ensureRunning(this);
		}
	}

}
