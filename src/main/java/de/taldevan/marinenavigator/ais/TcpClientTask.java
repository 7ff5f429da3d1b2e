/*
 * Keeps a TCP connection to the given host and port, reads AIS sentences line by line, groups them
 * into messages and hands each built message to the service. An outer loop reconnects after end of
 * stream or an error, and an inner loop reads until end of stream. Each exit on interruption first
 * calls notifyFinished, which passes this task to the service's ensureRunning.
 */
package de.taldevan.marinenavigator.ais;

import android.util.Log;

import de.taldevan.marinenavigator.ais.message.AisMessage;
import de.taldevan.marinenavigator.ais.message.AisMessage.SentenceAssembler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TcpClientTask implements Runnable {

	private static final String LOG_TAG = TcpClientTask.class.getName();

	/**
	 * Held weakly so this task does not keep the service alive; each use checks for null and skips
	 * the call when the service is gone.
	 */
	private WeakReference<AisService> serviceRef;
	private String address;
	private int port;

	public TcpClientTask(WeakReference<AisService> serviceRef, String address, int port) {
		this.serviceRef = serviceRef;
		this.address = address;
		this.port = port;
	}

	@Override
	public void run() {
		while (!Thread.interrupted()) {
			Socket clientSocket = null;
			try {
				clientSocket = new Socket();
				// The host is looked up here, on this thread. Connect and read both time out after
				// 1000 ms, so the interrupt checks below run about once a second.
				clientSocket.connect(new InetSocketAddress(address, port), 1000);
				clientSocket.setSoTimeout(1000);
				BufferedReader is = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				boolean isEOF = false;
				while (!isEOF) {
					// Thread.interrupted clears the flag, so the task must return as soon as it
					// sees it.
					if (Thread.interrupted()) {
						notifyFinished();
						return;
					}
					try {
						// A fresh assembler for each message; an AisException drops the partial
						// message and the next sentence starts a new one.
						SentenceAssembler sa = new SentenceAssembler();
						while (!sa.isComplete()) {
							if (Thread.interrupted()) {
								notifyFinished();
								return;
							}
							String sentence = null;
							try {
								sentence = is.readLine();
							} catch (SocketTimeoutException e) {
								Log.d(LOG_TAG, "Read TimeOut");
								// A read timeout only leads back to the interrupt check, and
								// sentences already added stay in the assembler.
								continue;
							}
							if (sentence == null) {
								// End of stream ends reading; the finally block closes the socket
								// and the outer loop connects again.
								isEOF = true;
								break;
							}
							Log.d(LOG_TAG, "Received: " + sentence);
							sa.addSentence(sentence);
						}
						AisMessage aisMsg = sa.build();
						if (aisMsg != null) {
							AisService service = serviceRef.get();
							if (service != null) {
								service.dispatchMessage(aisMsg);
							}
						}
					} catch (AisException e) {
						Log.e(LOG_TAG, "AisParseException", e);
					}
				}
			} catch (SocketTimeoutException e) {
				// Only the connect can time out here, as read timeouts are caught inside; the loop
				// then retries at once.
				Log.d(LOG_TAG, "Connection TimeOut");
			} catch (ConnectException | UnknownHostException e) {
				Log.d(LOG_TAG, "Connection down");
				try {
					// Waits a second before retrying a refused connection or an unknown host, so the
					// loop does not spin.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					// The sleep clears the interrupt flag, so the outer loop's check would not see
					// it and the task returns here.
					notifyFinished();
					return;
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failure reading data from socket", e);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "Illegal argument exception", e);
			} finally {
				if (clientSocket != null) {
					try {
						clientSocket.close();
					} catch (IOException e) {
						Log.e(LOG_TAG, "Couldn't close client socket", e);
					}
				}
			}
		}
		notifyFinished();
	}

	private void notifyFinished() {
		AisService service = serviceRef.get();
		if (service != null) {
			service.ensureRunning(this);
		}
	}

}
