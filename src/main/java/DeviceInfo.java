/*
 * Wraps a Bluetooth device's address and display name as Text. The values come from either the
 * local device, which is made discoverable on construction, or a remote one. A static helper also
 * opens a class-path resource stream.
 */
import java.io.InputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

public final class DeviceInfo {
    Text address;
    Text name;
    LocalDevice localDevice;
	RemoteDevice remoteDevice;
	
	public DeviceInfo(LocalDevice device) throws BluetoothStateException
	{
		localDevice = device;
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		address = new Text(localDevice.getBluetoothAddress());
		name = new Text(localDevice.getFriendlyName());
		if (name == null) {
		    name = new Text("BA:" + address.value);
		}		
	}	
	
	public DeviceInfo(RemoteDevice device)
	{
		remoteDevice = device;
		if (remoteDevice != null)
        {
			this.address = new Text(remoteDevice.getBluetoothAddress());
			try
			{
				// Asks the remote device for its name first, then falls back to the cached name;
				// if both throw, name stays null and the address-based name below is used.
				this.name = new Text(remoteDevice.getFriendlyName(true));
			}
			catch (Exception e)
			{
				try
				{
					this.name = new Text(remoteDevice.getFriendlyName(false));
				}
				catch (Exception ex) {}
			}	
			if (this.name == null)
				this.name = new Text("BA:" + address.value);
		}
	}
	
	public DeviceInfo()
	{
		
	}
	
    public static InputStream loadResource(String path) {
        return path.getClass().getResourceAsStream(path);        
    }
}
