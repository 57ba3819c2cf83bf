/*
 * Manages one Bluetooth serial-port link for a game. As a client it runs a device inquiry,
 * searches the chosen device for a fixed service UUID and opens a btspp connection. As a server it
 * registers that service and waits for one incoming connection. initialize must succeed before
 * startInquiry or selectDevice, because both use the discovery agent it stores. The client connect
 * and the server accept run on a worker thread picked by the mode field, while the
 * DiscoveryListener callbacks fill the device, service URL and record vectors. Packets travel as a
 * marker int, a length int and the body, and are read back one at a time through a queue.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class BluetoothConnection extends GameContext implements Runnable, DiscoveryListener {

	/**
	 * connected is set by a successful client connect or by openStreams, and is cleared when
	 * isConnected finds a stream gone. accepted is set only by the listening worker, once
	 * acceptAndOpen returns a connection.
	 */
	public boolean enabled, connecting, connected, accepted;
	public boolean inquiring;
	private boolean searchingServices;
	/**
	 * Failure codes set in this class: 4 when the notifier cannot open, 1 or 2 in accept, 3 in
	 * openStreams, 10 for a bad device index, 12 when no service URL is found and 13 when the
	 * client connect fails. startListening and selectDevice reset it to 0.
	 */
	public int errorCode;
	DeviceInfo localDevice;
	private DeviceInfo remoteDevice;
	private String serviceName, urlSuffix;
	/**
	 * devices holds DeviceInfo entries from the inquiry. serviceUrls and serviceRecords are
	 * refilled by each service search. receivedPackets queues bodies that were read but not yet
	 * returned.
	 */
	private Vector devices, serviceUrls, serviceRecords, receivedPackets;
	private int searchTransactionId, selectedIndex;
	private StreamConnection connection;
	private StreamConnectionNotifier serverNotifier;
	private InputStream inputStream;
	private OutputStream outputStream;
	private DataInputStream dataIn;
	private DataOutputStream dataOut;
	private DiscoveryAgent discoveryAgent;
	private Thread worker;
	/**
	 * Mode 0 makes run do the client connect and mode 1 the server accept.
	 */
	private int mode;
	private static String serviceUuidText = "86b4d249fb8844d6a756ec265dd1f6a3";
	private static UUID serviceUuid = new UUID(serviceUuidText, false);
	// marker written before every packet
	private static final int streamMagic = 1940661236;
	/**
	 * true after sendBuffered writes without flushing, so flush knows data is waiting; flush and
	 * sendPacket clear it.
	 */
	private static boolean pendingFlush;
	/**
	 * searchServices waits on this monitor and serviceSearchCompleted notifies it.
	 */
	private Object searchLock;

	BluetoothConnection() {
		enabled = true;
		connecting = false;
		devices = new Vector();
		receivedPackets = new Vector();
		searchLock = new Object();
		connection = null;
		inputStream = null;
		outputStream = null;
		dataIn = null;
		dataOut = null;
		serviceUrls = new Vector();
		serviceRecords = new Vector();
		accepted = false;
		errorCode = 0;
	}

	public final Vector getDevices() {
		return this.devices;
	}

	/**
	 * Probes the streams rather than trusting the flag: if either data stream is null, or
	 * available or flush throws, connected is cleared and false is returned. Nothing here ever
	 * sets it back to true.
	 */
	public final boolean isConnected() {
		if (this.connected) {
			if ((this.dataIn == null) || (this.dataOut == null))
				this.connected = false;
			else {
				try {
					this.dataIn.available();
					this.dataOut.flush();
				} catch (Exception e) {
					this.connected = false;
				}
			}
		}
		return this.connected;
	}

	/**
	 * Stores the name and suffix later used to build the listening URL, and keeps the local
	 * discovery agent. Any exception, including the stack being unavailable, gives false.
	 */
	public final boolean initialize(Text serviceName, Text urlSuffix) {
		boolean result;
		try {
			this.searchingServices = false;
			this.inquiring = false;
			this.serviceName = serviceName.value;
			this.urlSuffix = urlSuffix.value;
			this.localDevice = new DeviceInfo(LocalDevice.getLocalDevice());
			// A device without an address is treated as unusable.

			if ((this.localDevice == null) || (this.localDevice.address == null))
				return false;
			this.discoveryAgent = this.localDevice.localDevice.getDiscoveryAgent();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * The previous device list is cleared first. inquiring is set before the inquiry starts, so
	 * deviceDiscovered callbacks that arrive at once are kept. If the agent refuses or throws, the
	 * flag is cleared and false is returned.
	 */
	public final boolean startInquiry() {
		try {
			this.inquiring = true;
			this.devices.removeAllElements();
			if (this.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this))
				return true;
		} catch (Exception e) {
		}
		this.inquiring = false;
		return false;
	}

	public final void cancelInquiry() {
		if (this.inquiring) {
			try {
				this.discoveryAgent.cancelInquiry(this);
			} catch (Exception e) {
			}
			this.inquiring = false;
		}
	}

	/**
	 * Blocks the calling thread, the mode 0 worker, until the search completes or times out.
	 * Returns true whenever the search started, even if it found nothing, so callers must check
	 * serviceUrls and serviceRecords. false means the search could not start.
	 */
	private boolean searchServices(DeviceInfo device) {
		try {
			UUID[] searchUuids;
			searchUuids = new UUID[1];
			searchUuids[0] = serviceUuid;
			this.searchingServices = true;
			this.serviceUrls.removeAllElements();
			this.serviceRecords.removeAllElements();
			// A negative transaction id is treated as a failed start.
			this.searchTransactionId = this.discoveryAgent.searchServices(null, searchUuids, device.remoteDevice, this);
			if (this.searchTransactionId >= 0) {
				try {
					synchronized (this.searchLock) {
						// Waits up to three minutes for serviceSearchCompleted, unless it already
						// came; if it times out, the search is still flagged active and is
						// cancelled below.
						if (this.searchingServices)
							this.searchLock.wait(180000L);
					}
				} catch (InterruptedException e) {
				}
				if (this.searchingServices) {
					this.discoveryAgent.cancelServiceSearch(this.searchTransactionId);
					this.searchingServices = false;
				}
				return true;
			}
			this.searchingServices = false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Builds the URL from the fixed UUID text, the suffix and the service name, opens the notifier
	 * and hands it to a mode 1 worker, then returns at once. The accept result shows up later
	 * through accepted or errorCode, not through this return value.
	 */
	public final boolean startListening() {
		this.errorCode = 0;
		try {
			String url;
			StreamConnectionNotifier notifier;
			url = new StringBuffer().append("btspp://localhost:").append(serviceUuidText).append(this.urlSuffix).append(";name=").append(this.serviceName).toString();
			this.connecting = true;
			notifier = (StreamConnectionNotifier) Connector.open(url);
			GameController.markDirty();
			this.accepted = false;
			this.connection = null;
			this.serverNotifier = notifier;
			startWorker(1);
			if (this.errorCode == 0)
				return true;
		} catch (Exception e) {
			this.errorCode = 4;
		}
		this.connected = false;
		this.connecting = false;
		return false;
	}

	public final void reset() {
		// Only drops the reference and stops listening; a connecting worker is not stopped and
		// streams stay open.
		closeNotifier();
		this.worker = null;
		this.connected = false;
		this.connecting = false;
	}

	/**
	 * Meant for use after the listening worker sets accepted. Records the remote device when it
	 * can be identified; if that fails the streams still open. With no connection it only clears
	 * the flags and returns false.
	 */
	public final boolean openStreams() {
		try {
			if (this.connection != null) {
				try {
					this.remoteDevice = new DeviceInfo(RemoteDevice.getRemoteDevice(this.connection));
				} catch (Exception e) {
				}
				this.inputStream = this.connection.openInputStream();
				this.dataIn = new DataInputStream(this.inputStream);
				this.outputStream = this.connection.openOutputStream();
				this.dataOut = new DataOutputStream(this.outputStream);
				this.connecting = false;
				this.connected = true;
				return true;
			}
		} catch (Exception e) {
			this.errorCode = 3;
			closeStreams();
		}
		this.connecting = false;
		this.connected = false;
		return false;
	}

	/**
	 * Valid indexes run from 0 to size-1; with 3 devices, index 3 sets errorCode 10. A valid index
	 * starts the client worker and returns before the connection exists.
	 */
	public final boolean selectDevice(int index) {
		this.errorCode = 0;
		if ((index >= 0) && (index < this.devices.size())) {
			this.selectedIndex = index;
			startWorker(0);
			return true;
		}
		this.errorCode = 10;
		return false;
	}

	public final DeviceInfo getDevice(int index) {
		if ((index >= 0) && (index < this.devices.size()))
			return (DeviceInfo) this.devices.elementAt(index);
		return null;
	}

	/**
	 * Each close has its own try, so one failing close does not skip the rest. Every reference is
	 * set to null, so the send and poll methods see the link as gone.
	 */
	public final void closeStreams() {
		if (this.dataIn != null) {
			try {
				this.dataIn.close();
			} catch (Exception e) {
			}
			this.dataIn = null;
		}
		if (this.dataOut != null) {
			try {
				this.dataOut.close();
			} catch (Exception e) {
			}
			this.dataOut = null;
		}
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (Exception e) {
			}
			this.inputStream = null;
		}
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (Exception e) {
			}
			this.outputStream = null;
		}
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (Exception e) {
			}
			this.connection = null;
		}
		this.connected = false;
	}

	/**
	 * Frame is marker int, length int, then the body, so a 5-byte body is 13 bytes on the wire.
	 * Nothing is flushed, so the bytes may stay in the stream until flush or sendPacket.
	 */
	public final boolean sendBuffered(byte[] data) {
		try {
			if (this.dataOut == null)
				return false;
			this.dataOut.writeInt(streamMagic);
			this.dataOut.writeInt(data.length);
			this.dataOut.write(data, 0, data.length);
			pendingFlush = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same frame as sendBuffered, but flushed at once, which also pushes out any earlier buffered
	 * frames.
	 */
	public final boolean sendPacket(byte[] data) {
		try {
			if (this.dataOut == null)
				return false;
			this.dataOut.writeInt(streamMagic);
			this.dataOut.writeInt(data.length);
			this.dataOut.write(data, 0, data.length);
			this.dataOut.flush();
			pendingFlush = false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns false when nothing was buffered since the last flush, not only on error.
	 */
	public final boolean flush() {
		try {
			if ((this.dataOut == null) || !pendingFlush)
				return false;
			this.dataOut.flush();
			pendingFlush = false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads at most one frame per call, and only when available reports bytes, then returns the
	 * oldest queued body or null. A first int that is not the marker is consumed and dropped. A
	 * length of zero or less adds nothing to the queue. The body read blocks until all its bytes
	 * arrive.
	 */
	public final byte[] pollPacket() {
		try {
			int count;
			if ((this.dataIn != null) && (this.dataIn.available() > 0)) {
				count = this.dataIn.readInt();
				if (count == streamMagic) {
					count = this.dataIn.readInt();
					if (count > 0)
						this.receivedPackets.addElement(readPacket(this.dataIn, count));
				}
			}
		} catch (Exception e) {
		}
		if (this.receivedPackets.size() > 0) {
			byte[] packetData = (byte[]) this.receivedPackets.elementAt(0);
			this.receivedPackets.removeElementAt(0);
			return packetData;
		}
		return null;
	}

	// reads the packet body in chunks so storage grows only with the bytes actually received
	private static byte[] readPacket(DataInputStream in, int length) throws IOException {
		// With length 10000, a 4096-byte chunk is used and the loop reads 4096, 4096, then 1808.
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Polls every 50 ms, and a timeout of zero or less waits with no limit. With a timeout of 200,
	 * it gives up at the first check made at or after 200 ms.
	 */
	public final byte[] receiveWithTimeout(long timeoutMs) {
		long endTime;
		byte[] result;
		endTime = 0L;
		if (timeoutMs > 0L)
			endTime = System.currentTimeMillis() + timeoutMs;
		for (; ; ) {
			result = pollPacket();
			if (result != null)
				return result;
			if ((timeoutMs > 0L) && (System.currentTimeMillis() >= endTime))
				return null;
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	// packets not starting with 1 are dropped
	private byte[] pollCommand() {
		byte[] packet;
		// Each pollPacket call may read one more frame, so the loop runs until neither the stream
		// nor the queue yields a packet.
		while ((packet = pollPacket()) != null) {
			if (packet[0] == 1)
				return packet;
		}
		return null;
	}

	public final byte[] receiveCommand() {
		long endTime;
		byte[] result;
		endTime = 0L;
		// The 20-second limit is fixed, with 50 ms sleeps between polls.
		endTime = System.currentTimeMillis() + 20000L;
		for (; ; ) {
			result = pollCommand();
			if (result != null)
				return result;
			if (System.currentTimeMillis() >= endTime)
				return null;
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Ignored once the inquiry is cancelled or finished. A device with no class is never added,
	 * while one whose class cannot be read is added.
	 */
	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		boolean acceptDevice;
		int majorMask;
		if (!this.inquiring)
			return;
		if (device == null)
			return;
		acceptDevice = false;
		if (deviceClass != null) {
			try {
				// Only masked values 0, 512 or 7936 are kept: 524 & 7936 = 512, so it is kept,
				// while 256 & 7936 = 256, so it is not.
				majorMask = deviceClass.getMajorDeviceClass() & 7936;
				if ((majorMask == 0) || (majorMask == 512) || (majorMask == 7936))
					acceptDevice = true;
			} catch (Exception e) {
				acceptDevice = true;
			}
		}
		if (acceptDevice) {
			try {
				this.devices.addElement(new DeviceInfo(device));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Callbacks from an older transaction are ignored. Every record is kept for the fallback in
	 * run, but only URLs beginning with btspp are listed. They are requested with no security and
	 * without the master role.
	 */
	public final void servicesDiscovered(int transactionID, ServiceRecord[] records) {
		if (this.searchTransactionId != transactionID)
			return;
		if (records == null)
			return;
		for (int recordIndex = 0; recordIndex < records.length; recordIndex++) {
			this.serviceRecords.addElement(records[recordIndex]);
			try {
				String url;
				url = records[recordIndex].getConnectionURL(0, false);
				if ((url != null) && url.startsWith("btspp"))
					this.serviceUrls.addElement(url);
			} catch (Exception e) {
			}
		}
	}

	public final void serviceSearchCompleted(int transactionID, int responseCode) {
		if (this.searchTransactionId != transactionID)
			return;
		// Clears the flag before notifying, so searchServices sees the search as done and does not
		// cancel it.
		this.searchingServices = false;
		synchronized (this.searchLock) {
			this.searchLock.notify();
		}
	}

	public final void inquiryCompleted(int discType) {
		this.inquiring = false;
	}

	// Ends listening: the service registration goes, and a waiting acceptAndOpen throws.
	private void closeNotifier() {
		if (this.serverNotifier != null) {
			try {
				this.serverNotifier.close();
			} catch (Exception e) {
			}
			this.serverNotifier = null;
		}
	}

	/**
	 * mode is written before the thread starts, so run sees it; worker tracks only the latest
	 * thread.
	 */
	private void startWorker(int mode) {
		this.mode = mode;
		this.worker = new Thread(this);
		this.worker.start();
	}

	/**
	 * In mode 0, a break happens only after a successful connect. Every failure falls through to
	 * clear the flags.
	 */
	public final void run() {
		switch (this.mode) {
			case 0:
				try {
					this.connecting = true;
					this.remoteDevice = (DeviceInfo) this.devices.elementAt(this.selectedIndex);
					String sppUrl;
					sppUrl = null;
					searchServices(this.remoteDevice);
					// Prefers the first URL the stack returned. The URL built below by hand is a
					// fallback for records that came back without one.
					if (this.serviceUrls.size() > 0)
						sppUrl = (String) this.serviceUrls.elementAt(0);
					if ((sppUrl == null) && (this.serviceRecords.size() > 0)) {
						ServiceRecord record = (ServiceRecord) this.serviceRecords.elementAt(0);
						DataElement protocolDescriptorList = record.getAttributeValue(4);

						// skip the first protocol and the first parameter of the second one to reach the channel number
						Enumeration proto = (Enumeration) protocolDescriptorList.getValue();
						proto.nextElement();
						DataElement protocolElement = (DataElement) proto.nextElement();
						Enumeration protoInner = (Enumeration) protocolElement.getValue();
						protoInner.nextElement();
						DataElement channelNumberElement = (DataElement) protoInner.nextElement();

						long channelValue;
						// The channel is taken from the first raw byte for the small integer types
						// and read as a long for all others.
						switch (channelNumberElement.getDataType()) {
							case DataElement.U_INT_8:
							case DataElement.U_INT_16:
							case DataElement.INT_16:
								byte[] valueBytes = (byte[]) channelNumberElement.getValue();
								channelValue = valueBytes[0];
								break;
							default:
								channelValue = channelNumberElement.getLong();
								break;
						}

						StringBuffer urlBuffer;
						urlBuffer = new StringBuffer();
						urlBuffer.append("btspp://");
						urlBuffer.append(record.getHostDevice().getBluetoothAddress());
						urlBuffer.append(":");
						urlBuffer.append(channelValue);
						urlBuffer.append(";authenticate=false;encrypt=false;master=false");
						sppUrl = urlBuffer.toString();
					}
					if (sppUrl != null) {
						try {
							this.connection = (StreamConnection) Connector.open(sppUrl);
						} catch (Exception e) {
							String sppBase;
							String sppTail;
							int channelNumber;

							int colonIndex = sppUrl.indexOf(':', 6);

							sppBase = sppUrl.substring(0, colonIndex + 1);
							sppTail = sppUrl.substring(sppUrl.indexOf(';'));
							channelNumber = Integer.parseInt(sppUrl.substring(colonIndex + 1, sppUrl.indexOf(';')));
							// If the given channel fails, channels 1 to 30 are tried in turn until
							// one opens.
							for (int i = 1; i <= 30 && this.connection == null; i++) {
								if (i != channelNumber) {
									try {
										String alternateUrl;
										alternateUrl = sppBase + i + sppTail;

										this.connection = (StreamConnection) Connector.open(alternateUrl);
									} catch (Exception ex) {
									}
								}
							}
						}
						// Streams are opened here directly, so the client path does not use
						// openStreams. The break skips the flag clearing below.
						if (this.connection != null) {
							this.inputStream = this.connection.openInputStream();
							this.dataIn = new DataInputStream(this.inputStream);
							this.outputStream = this.connection.openOutputStream();
							this.dataOut = new DataOutputStream(this.outputStream);
							this.connected = true;
							this.connecting = false;
							break;
						}
					} else {
						this.errorCode = 12;
					}
				} catch (Exception e) {
					this.errorCode = 13;
					closeStreams();
				}
				// Also reached when a URL was found but no channel opened; errorCode then stays 0.
				this.connected = false;
				this.connecting = false;
				break;
			case 1:
				try {
					// Blocks until a client connects or closeNotifier closes the notifier, for
					// example through reset.
					this.connection = this.serverNotifier.acceptAndOpen();
					if (this.connection == null) {
						this.errorCode = 1;
					} else {
						this.accepted = true;
					}
				} catch (Exception e) {
					this.errorCode = 2;
				}
				// The notifier is closed whether or not a connection came in, so each
				// startListening accepts at most one client.
				closeNotifier();
				break;
			default:
				break;
		}
		this.worker = null;
	}
}
