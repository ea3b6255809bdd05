/*
 * Stand-in for MicroEmulator's JSR-82 connector module, which no registry serves: MicroEmulator
 * opens a "btspp:" URL through org.microemu.cldc.btspp.Connection, and this one hands the URL on
 * to bluecove, whose stack (here the emulated one, -Dbluecove.stack=emulator) does the work.
 * Host glue for running the MIDlet on the desktop; not part of the MIDlet.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;
import com.intel.bluetooth.MicroeditionConnector;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
	public javax.microedition.io.Connection open(String name) throws IOException
	{
		return MicroeditionConnector.open(name);
	}
}
