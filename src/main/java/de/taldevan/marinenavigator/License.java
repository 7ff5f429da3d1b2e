/*
 * Holds the fields of a chart set license; its device binding ties it to one install id, which
 * ChartSetActivator compares before storing charts.
 */
package de.taldevan.marinenavigator;

import java.net.URL;
import java.util.Date;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class License {
	
	public static class DeviceBinding {
		String owner;
		UUID deviceId;
		SecretKeySpec key;
	}

	public String productName;
	public String customerName;
	public Date expiryDate;
	public URL renewalUrl = null;
	public DeviceBinding binding = null;
	public String signature;

}
