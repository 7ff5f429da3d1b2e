/*
 * Runs the AIS receiver in the background. Each start command reads the protocol and port
 * preferences, builds a UDP listener or TCP client task, and hands it to a receiver thread guarded
 * by threadLock. Received messages return through dispatchMessage(), which posts them to the
 * service's handler and passes them to the single listener set through setListener(). A
 * notification with id 0 is posted on creation and cancelled on destruction.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.ais.message.AisMessage;
import de.taldevan.marinenavigator2.R;

import java.lang.ref.WeakReference;

public class AisService extends Service {

    public interface AisListener {
        void onMessage(AisMessage message);
    }

    private static final String TAG = AisService.class.getName();

    /**
     * Guards listener, which the fragment sets and clears while posted deliveries read it.
     */
    private Object listenerLock = new Object();
    private AisListener listener;

    /**
     * Guards receiverThread, which startReceiver(), ensureRunning() and onDestroy() replace or
     * start.
     */
    private Object threadLock = new Object();
    /**
     * Created with the service, on the main thread where services are created. dispatchMessage()
     * uses it to move delivery off the receiver thread.
     */
    private Handler handler = new Handler();

    private Thread receiverThread = null;
    private NotificationManagerCompat notifier;

    @Override
    public void onCreate() {
        this.notifier = NotificationManagerCompat.from(getApplicationContext());
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Runnable task;
            // UDP is the default when the preference is missing; any other value selects the TCP
            // client.
            if ("UDP".equals(preferences.getString("ais_internet_protocol", "UDP"))) {
                int udpPort = Integer.parseInt(preferences.getString("ais_udp_port", "10111"));
                // The task holds the service only weakly, so a running receiver thread does not
                // keep the service reachable.
                task = new UdpListenerTask(new WeakReference<>(this), udpPort);
            } else {
                // The receiver thread looks the host up when it connects.
                String tcpAddr = preferences.getString("ais_tcp_server_address", "192.168.1.100");
                int tcpPort = Integer.parseInt(preferences.getString("ais_tcp_server_port", "2000"));
                task = new TcpClientTask(new WeakReference(this), tcpAddr, tcpPort);
            }
            startReceiver(task);
        } catch (NumberFormatException e) {
            // A non-numeric port is logged and no receiver is started.
            Log.e(TAG, "invalid AIS port", e);
        }
        // With START_NOT_STICKY, the system does not re-create the service after killing it unless
        // a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Id 0 matches the notification posted in showNotification().
        this.notifier.cancel(0);

        synchronized (this.threadLock) {
            if (this.receiverThread != null) {
                // interrupt() only sets the thread's flag or wakes a blocking call; the reference
                // is dropped at once.
                this.receiverThread.interrupt();
                this.receiverThread = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Lets a client in the same process reach the service object directly; AisFragment casts the
     * binder to this type.
     */
    public class LocalBinder extends Binder {
        AisService getService() {
            return AisService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @SuppressWarnings("deprecation")
    private void showNotification() {
        Intent notificationIntent = new Intent(this, MarineNavigator.class);

        PendingIntent pendingIntent
                = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "ais")
                .setContentTitle("Marine Navigator: AIS-Receiver")
                .setSmallIcon(R.mipmap.marinenavigator)
                .setTicker("AIS Receiver")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("AIS")
                .setContentText("AIS-Receiver active")
                .setContentIntent(pendingIntent)
                .build();
        this.notifier.notify(0, notification);
    }

    public void setListener(AisListener listener) {
        synchronized (this.listenerLock) {
            this.listener = listener;
        }
    }

    void clearListener() {
        synchronized (this.listenerLock) {
            this.listener = null;
        }
    }

    /**
     * May be called from the receiver thread. The message is delivered later on the handler's
     * thread, and a listener cleared before the post runs receives nothing.
     */
    void dispatchMessage(final AisMessage message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerLock) {
                    if (listener != null) {
                        listener.onMessage(message);
                    }
                }
            }
        });
    }

    /**
     * With no thread yet, the new one starts at once. Otherwise the current thread is interrupted
     * and replaced by one that is created but not started.
     */
    private void startReceiver(Runnable task) {
        synchronized (this.threadLock) {
            if (this.receiverThread != null) {
                // the running thread is interrupted; the new one is started by ensureRunning()
                this.receiverThread.interrupt();
                this.receiverThread = new Thread(task);
            } else {
                this.receiverThread = new Thread(task);
                this.receiverThread.start();
            }
        }
    }

    /**
     * Starts a thread that startReceiver() left unstarted. If the current thread has already been
     * started, a non-null task replaces it with a fresh, started thread, and a null task leaves it
     * alone. After onDestroy() has cleared receiverThread, nothing happens.
     */
    void ensureRunning(Runnable task) {
        synchronized (this.threadLock) {
            if (this.receiverThread != null) {
                if (this.receiverThread.getState() == Thread.State.NEW) {
                    this.receiverThread.start();
                } else if (task != null) {
                    this.receiverThread = new Thread(task);
                    this.receiverThread.start();
                }
            }
        }
    }
}
