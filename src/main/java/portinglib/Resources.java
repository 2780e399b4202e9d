package portinglib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Numbered resources: /res/id in the jar, or what was saved under the id in the record store
 * "res" + id.
 */
public class Resources {

	public static byte[] load(int id) {
		try {
			// A jar resource takes precedence over a saved record with the same id.
			InputStream in = Resources.class.getResourceAsStream("/res/" + id);
			if (in != null) {
				return readAll(in);
			}
		} catch (IOException e) {
			// A jar resource that fails while reading gives null without trying the record store.
			return null;
		}
		RecordStore store = null;
		try {
			// false keeps a missing store from being created; the exception then returns null.
			store = RecordStore.openRecordStore("res" + id, false);
			// Record 1 is the first record added to a new store, which is where save puts the
			// data.
			return store.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	/**
	 * Keeps data in the record store under the id; name is not used on this phone.
	 */
	public static boolean save(int id, byte[] data, String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("res" + id, true);
			// The first save adds record 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		try {
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
}
