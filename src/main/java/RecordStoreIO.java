/*
 * Saves and loads a one-record RMS store through in-memory data streams. Opening for input copies
 * the first record into memory and closes the store at once. Opening for output only starts a byte
 * buffer, and close writes that buffer back as the store's record. Calls go in the order open,
 * then the matching reads or writes, then close; the mode, streams and record name are
 * per-instance state that these calls share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class  RecordStoreIO{
	private String recordName;
	/**
	 * 0 means read and 1 means write. For any other value, open returns false and close does
	 * nothing but clear the name and return false.
	 */
	private int mode;
	private DataInputStream	input;
	private DataOutputStream output;
	private ByteArrayOutputStream buffer;
	

	public final  boolean open(Text name, int mode) {
		this.mode = mode;

		switch (this.mode) {
		case 0: // input
			boolean okay = false;
			RecordStore store = null;
			ByteArrayInputStream byteInput = null;
			try {
				byte[] data = null;
				// Passing true creates the store if it is missing, so on a first run the store is
				// empty and open returns false.
				store = RecordStore.openRecordStore(name.value, true);
				if (store.getNumRecords() > 0) {
					RecordEnumeration enumeration = store.enumerateRecords(null, null,
							false);
					if (enumeration.hasNextElement()) {
						int id = enumeration.nextRecordId();
						data = store.getRecord(id);
					}

					if (data != null) {
						byteInput = new ByteArrayInputStream(data);
						input = new DataInputStream(byteInput);
						data = null;
						recordName = name.value;
						okay = true;
					}
				}
			} catch (Exception e) {

			} finally {
				if (byteInput != null) {
					try {
						// Closing a ByteArrayInputStream has no effect, so input can still read
						// the copied bytes after this.
						byteInput.close();
					} catch (IOException e) {
					}
				}

				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (RecordStoreException e) {
					}
				}

			}
			return okay;
		case 1: // output
			buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);

			recordName = name.value;
			return true;
		}
		return false;
	}
	

	public final boolean close() {
		boolean okay = false;
		switch (mode) {
		case 0: // input
			if (input != null) {
				try {
					input.close();
					okay = true;
				} catch (Exception e) {
				}
				input = null;
			}
			break;
		case 1: // output
			RecordStore store = null;

			try {
				if (buffer != null) {
					byte[] data = buffer.toByteArray();

					try {
						store = RecordStore.openRecordStore(recordName, true);
						// An empty store gets a new record; otherwise the first enumerated record
						// is overwritten, so the store keeps one record under this name.
						if (store.getNumRecords() == 0) {
							store.addRecord(data, 0, data.length);
							okay = true;
						} else {
							RecordEnumeration enumeration = store.enumerateRecords(
									null, null, false);
							if (enumeration.hasNextElement()) {
								int id = enumeration.nextRecordId();
								store.setRecord(id, data, 0, data.length);
								okay = true;
							}
						}
					} catch (RecordStoreException e) {
					}
				}
			} catch (Exception e) {
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception e) {
					}
				}

				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
					}
					output = null;
				}
				if (buffer != null) {
					try {
						buffer.close();
					} catch (Exception e) {
					}
					buffer = null;
				}
			}

			break;
		}
		// This is cleared in every mode, so another open is needed before the next close can save.
		recordName = null;
		return okay;
	}
	
		

	public final int readInt() {
		try {
			if (input != null) {
				return input.readInt();
			}
		} catch (Exception e) {
		}

		// -1 is also returned when the data runs out or no input is open.
		return -1;
	}

	public final Text readText() {
		try {
			if (input != null) {
				return new Text(input.readUTF());

			}
		} catch (Exception e) {
		}

		return null;
	}

	public final boolean writeInt(int value) {
		try {
			if (output != null) {
				output.writeInt(value);
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	public final boolean writeText(Text text) {
		try {
			if (output != null) {
				// writeUTF writes a length prefix that readUTF in readText reads back. A null text
				// throws inside the try and returns false.
				output.writeUTF(text.value);
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

};
