/*
 * Redirects System.out and System.err into a log file opened for append, and lets callers read the
 * log back a few lines at a time. All file access is synchronized on this object. Each read seeks
 * back to the end afterwards, so later writes keep appending.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

import progress.message.resources.prMessageFormat;

final
class Redirector
extends OutputStream
{
/**
 * Result of one read: hash identifies the open file, offset is where the next read should start,
 * and more is false once no byte follows that offset.
 */
final class LogExtract
{
int hash;
long offset;
String extract;
boolean more;
}

static Redirector redirector;

private static String LINE_SEPARATOR = System.getProperty("line.separator");

private File file;
private RandomAccessFile raf;

Redirector(File file)
throws IOException
{
	resetOutputStream(file);

	PrintStream ps = new PrintStream(this);
	System.setErr(ps);
	System.setOut(ps);
	
	redirector = this;
}

void resetOutputStream(File file)
throws IOException
{
	this.file = file;
	
	synchronized(this) {
		raf = new RandomAccessFile(this.file, "rw");
		raf.seek(raf.length());
	}
}

void truncate()
throws IOException
{
	synchronized(this) {
		File oldFile = file;
		String path = oldFile.getPath();
		raf.close();
		// The old file is deleted and an empty one is reopened at the same path. When System.out
		// points at this stream, the notice printed afterwards lands in the new file, and the
		// reentrant lock lets that write proceed.
		oldFile.delete();
		resetOutputStream(new File(path));
		String msgf = prAccessor.getString("STR283");
		Object[] obj = { (new Date()).toString() };
		System.out.println(prMessageFormat.format("[" + msgf + "]\n", obj));
	}
}
		
LogExtract getLogExtract(int hash, long offsetParam, int lines)
throws IOException
{
	long offset = offsetParam;
	LogExtract logExtract = null;
	
	synchronized(this) {
		// The hash is the identity hash of the current RandomAccessFile, which changes when the
		// file is reopened. An offset taken from an older file is therefore dropped, and reading
		// starts over at 0.
		if (hash != raf.hashCode())
			offset = 0;
		
		raf.seek(offset);
		
		logExtract = new LogExtract();
		logExtract.hash = raf.hashCode();
		logExtract.extract = "";
		logExtract.more = true;
		
		for (int i = 0; i < lines; i++)
		{
			String s = null;

			// each read is guarded so that a failing line is logged
			// and the remaining lines are still attempted
			try {
				s = raf.readLine();
			}
			catch (Exception e) {
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
			// A null line means end of file. The loop keeps going but adds nothing, so with lines
			// set to 3 and two lines left, the extract holds two.
			if (s != null) {
				logExtract.extract += s + LINE_SEPARATOR;
			}
		}
		
		logExtract.offset = raf.getFilePointer();
		
		try {
			// Probing one byte past the saved offset sets more to false at end of file; the probe
			// does not move the offset already stored.
			raf.readByte();
		}
	
		catch (EOFException e) {
			logExtract.more = false;
		}
	
		// reset to end of file
		raf.seek(raf.length());
	}
	
	return (logExtract);
}

public void write(int i)
throws IOException
{
	synchronized(this) {
		raf.write(i);
	}
}

public void write(byte[] b)
throws IOException
{
	synchronized(this){
		raf.write(b);
	}
}

public void write(byte[] b, int i, int j)
throws IOException
{
	synchronized(this){
		raf.write(b, i, j);
	}
}

/**
 * Nothing to flush, because each write goes straight to the RandomAccessFile.
 */
public void flush()
throws IOException
{
}

public void close()
throws IOException
{
	synchronized(this){
		raf.close();
	}
}
}
