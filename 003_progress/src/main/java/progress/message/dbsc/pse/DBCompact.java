package progress.message.dbsc.pse;

import com.odi.tools.dbdump.DBCopy;
import com.odi.tools.dbdump.IStopIndicator;
import com.odi.tools.dbdump.LogTarget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import progress.message.db.EDatabaseException;
import progress.message.zclient.DebugObject;

/**
 * Class which implements compaction of a simple pse4 database.
 * The method is based on the ObjectStore dbcopy java class, which
 * copies the valid objects of the original database into a new database
 * in the working directory.
 * <p>
 * When the copy has finished, a _link file pointing at the compacted copy is
 * written, the original database and log file are deleted, and the compacted
 * files are moved into their place. Finally the _link file is deleted.
 * <p>
 * If the original database and log are missing, the _link file is used to
 * restore the compacted copy into the original location.
 */
public class DBCompact extends DebugObject implements IStopIndicator {
	private String workingDir;
	private LogTarget logTarget;

	// state data specific to each individual compact
	// file name of the original values to compact
	private File orig;
	private File origLog;

	// name of the temp database and logfile used for compaction
	private File newDbFile;
	private File newDbFileLog;

	// link to where the compacted data is currently stored
	private File linkFile;

	// files to restore from, determined by the contents of the link file if it exists
	private File linkTargetDb;
	private File linkTargetLog;

	// Name of the database that might contain the backup (read from link file, if exists)
	private String linkContent;
	
	// database state
	boolean linkPresent;
	boolean backupPresent;
	boolean originalPresent;

	//	diagnostic and recovery actions
	DBCopy dbc;
	
	boolean performCopyCleanup = false;
	boolean deleteNew = false;
	boolean copyNew = false;
	CompactState state;
	
	/**
	 * Initialize the compaction handler
	 * The info required Identifies the working directory from where the compactions should
	 * occur, and an interface to log the events..
	 * @param workingDir
	 * @param lt
	 */
	public DBCompact(String workingDir, LogTarget lt) {
		this.workingDir = workingDir;
		this.logTarget = lt;
	}
	
	public DBCompact() {
		
	}
	
	public void setWorkingDir(String workingDirectory) {
		this.workingDir = workingDirectory;
	}
	
	public void setLogTarget(LogTarget lt) {
		this.logTarget = lt;
	}
	
	/**
	 * Method used on broker startup to restore the compacted database from an existing link file
	 * @param sourceDbFullName
	 * @param dbIdent
	 * @throws IOException
	 */
	public void restore(String sourceDbFullName, String dbIdent) throws IOException {
		// locate all the file state of the database fullDbName
		
		computeFileLocations(sourceDbFullName, dbIdent);
		if (originalPresent == true) {
			if (linkPresent) {
				linkFile.delete();
			}
			return;
		}
		if (backupPresent == false) {
			// no backup to restore from, nothing to do
			return;
		}
		restore();
	}
		
	
	
	/**
	 * Compact the single specified fully qualified database file name (.odb extension).
	 * If the original database is missing, it is first restored from the compacted copy
	 * named in the "_link" file.
	 * @param sourceDbFullName the name of the incoming database instance to be compacted
	 * @param dbIdent :  the name of the database alone (without path info) to be compacted
	 * @throws EDatabaseException if any stage of the compaction fails
	 */
	public void compact(String sourceDbFullName, String dbIdent) throws EDatabaseException {
		Throwable thrown = null;
		try {

			// compute the possible different file locations related to this fullDbName
			computeFileLocations(sourceDbFullName, dbIdent);
			state = CompactState.RESTORE;
				
			

			// restore() returns false when the original database and log are both present.
			// Compaction then starts from the original files.
			if (!restore()) {
				//
				// start copying from the original. We might be using an existing new database
				// and log file, or we might be creating a new database and log
				state = CompactState.DB_COPY_INIT;
				if (CALLBACK) {
					callback(state.name, state.id, new Object []{this});
				}
				
				initCompactDb();
				
				state = CompactState.DB_COPY;
				if (CALLBACK) {
					callback(state.name,state.id, new Object []{this});
				}

				dbc.copy();
				
				// The link file must exist before the originals are deleted. Otherwise a crash
				// between deletion and rename leaves no record of where the compacted data lives.
				createLinkFile();

				state = CompactState.DELETE_ORIG;
				if (CALLBACK) {
					callback(state.name,state.id, new Object []{this});
				}

				// delete the original database and log file
				deleteOriginal();
				state = CompactState.COPY_COMPACT;
				if (CALLBACK) {
					callback(state.name,state.id, new Object []{this});
				}

				// rename new database to orig
				renameCompacted();

				state = CompactState.CLEANUP;
				if (CALLBACK) {
					callback(state.name,state.id, new Object []{this});
				}
				// delete the link file
				logTarget.log("result", "deleting link file: " + linkFile.getAbsolutePath());
				// The link file is deleted last, so it survives any failure before this point.
				linkFile.delete();
			}
		} catch(Throwable t) {
			thrown = t;
		}
		if (thrown != null) {
			String excDescr = describeException(thrown);
			 logTarget.log("result", "caught exception in stage:"+state.name+" exception details:"+excDescr);
		     // Recovery depends on the stage reached. A failure in the copy first deletes the
		     // partial new files, then falls through to the copy-init cleanup. Before the
		     // originals are touched, nothing else is done.
		     switch (state.getId()) {
		           case CompactState.DB_COPY_ID: {
		        	   logTarget.log("result", "starting deletion of partially compacted files :"+newDbFile.getAbsolutePath());
		            // in case we failed in the copy, delete any temporary databases
		        	    newDbFile.delete();
		        	    newDbFileLog.delete();
		        	    logTarget.log("result", "deleted partially compacted files");
		            }
		        case CompactState.DB_COPY_INIT_ID:
		            // could have left partial raw database files around.
		        	logTarget.log("result", "Starting cleanup of partial copy artifacts");
		            dbc.cleanup();
		            logTarget.log("result", "done cleanup of partial copy artifacts");
		            break;
		        // Once deletion of the originals has begun, the compacted copy named by the link
		        // file is the only complete data left, so it is restored.
		        case CompactState.DELETE_ORIG_ID:
		        case CompactState.COPY_COMPACT_ID : {
		            // the new compacted database is considered our 
		            // only recovery option here.
		        	try {
		        	    // File presence has changed since the first scan, so it is scanned again
		        	    // before restoring.
		        	    computeFileLocations(sourceDbFullName, dbIdent);

		        	    restore();
		        	} catch (IOException io) {
		        		logTarget.log("fatal error", "failed in attempts to recover the compacted database from:"+newDbFile.getAbsolutePath());
		        	} 
		         }
		        default:
		        	break;
		       
		     }
			// Every failure is reported to the caller as an EDatabaseException, even after a
			// successful recovery, and the message names the stage reached.
			throw new EDatabaseException("failed to compact at state:'"+state.name+"' of:"+dbIdent+" "+excDescr);
		}
	}
	
	
	/**
	 *  this class just gets all possible states of this object
	 *  which might occur
	 */
	static class CompactState {
		String name;
		int id;
		CompactState(String name, int id) {
			this.name=name;
			this.id=id;
		}
		public int getId() {
			return this.id;
		}
		final public static int RESTORE_ID=1;
		final public static CompactState RESTORE = new CompactState("restore",RESTORE_ID);
		
		final public static int DB_COPY_INIT_ID=2;
		final public static CompactState DB_COPY_INIT = new CompactState("db copy init",DB_COPY_INIT_ID);
		
		final public static int DB_COPY_ID=3;
		final public static CompactState DB_COPY = new CompactState("db copy in progress",DB_COPY_ID);
		
		final public static int DELETE_ORIG_ID=4;
		final public static CompactState DELETE_ORIG = new CompactState("deleting original files",DELETE_ORIG_ID);
		
		final public static int COPY_COMPACT_ID=5;
		final public static CompactState COPY_COMPACT = new CompactState("copying compacted files",COPY_COMPACT_ID);
		
		final public static int CLEANUP_ID=6;
		final public static CompactState CLEANUP = new CompactState("cleaning up",CLEANUP_ID);
	}
	
	/**
	 * Every call rebuilds all paths and presence flags from the file system. Nothing carries over
	 * except linkContent, which is only reassigned when a link file is read.
	 */
	protected void computeFileLocations(String sourceDbFullName, String dbIdent) {
		// forget the state of any earlier computation
		originalPresent = false;
		linkPresent = false;
		backupPresent = false;
		orig = new File(sourceDbFullName);
		// The log file sits beside the database and shares its name with ".log" in place of
		// ".odb", e.g. "a/q.odb" gives "a/q.log".
		origLog = new File(sourceDbFullName.replaceAll(".odb$", ".log"));
		newDbFile = new File(workingDir, dbIdent);
		newDbFileLog = new File(workingDir, dbIdent.replaceAll(".odb$", ".log"));
		// A working directory holding the source itself (e.g. the example run from the database's
		// own directory) would make the copy overwrite the database it reads, so the compacted
		// copy then gets a name of its own there.
		if (newDbFile.toPath().toAbsolutePath().normalize().equals(orig.toPath().toAbsolutePath().normalize())) {
			newDbFile = new File(workingDir, "compacted_" + dbIdent);
			newDbFileLog = new File(workingDir, "compacted_" + dbIdent.replaceAll(".odb$", ".log"));
		}
		// if both orig exists and its log, this is considered our "orig"
		// we might change just based on orig so will leave it like this.
		if (orig.exists() && origLog.exists()) {
			originalPresent = true;
		}
		// check to see if the _link file exists, if it does, then read the 
		// contents
		linkFile = new File(orig.getParent(), dbIdent+"_link");
		if (linkFile.exists()) {
			linkPresent = true;
			// read file contents
			BufferedReader src = null;
			try {
				src = new BufferedReader(new FileReader(linkFile));
				linkContent = src.readLine();
			} catch(FileNotFoundException fne) {
				// ??? seems impossible
			} catch(IOException ioe) {
				// ??? problem reading
			} finally  {
				try {
				   if (src != null) src.close();	
				} catch(IOException ee) {
					// ignore
				}
			}
			// An empty link file gives a null first line, and the backup then stays marked absent.
			if (linkContent != null) {
				linkTargetDb = new File(linkContent);
				linkTargetLog = new File(linkTargetDb.getAbsolutePath().replaceAll(".odb$", ".log"));
				// A backup is usable only if both the target database and its log still exist.
				if (linkTargetDb.exists() && linkTargetLog.exists()) {
					backupPresent = true;
				} 
			}
		}
	}
	
	/**
	 * The link file holds one line: the absolute path of the compacted database. The log path is
	 * derived from it when the file is read.
	 */
	private void createLinkFile() throws IOException {
		FileWriter writer = new FileWriter(linkFile);
		writer.write(newDbFile.getAbsolutePath());
		writer.close();
		logTarget.log("result", "Created link:"+linkFile.getAbsolutePath());
	}
	
	/**
	 * This returns false when nothing needed restoring, and true after the backup has been moved
	 * into place. It throws when neither the original nor the backup is present.
	 */
	private boolean restore() throws IOException {
		// Any leftover link file belongs to an earlier run and is dropped when the original is
		// intact.
		if (originalPresent) {
			if (linkPresent) {
			  linkFile.delete();
			}
			return false;
		}
		if (backupPresent==false) {
			// at this point, it seems that there is no database there to even
			// restore from.  This is considered a hard failure for this
			logTarget.log("result", "no backup to restore from, bailing");
			throw  new EDatabaseException("No database file, and no backup to restore from");
		}
		// rename backup to orig
		boolean ret = false;
		try {
			logTarget.log("result", "attempting to restore db from:"+linkContent);
			File restoredOrig = renameOrMove(linkTargetDb, orig, true);
			logTarget.log("result", "copied :"+linkTargetDb.getAbsolutePath()+" to "+(restoredOrig!=null?restoredOrig.getAbsolutePath():orig.getAbsolutePath()));
			File restoredOrigLog = renameOrMove(linkTargetLog, origLog, true);
			logTarget.log("result", "copied :"+linkTargetLog.getAbsolutePath()+" to "+(restoredOrigLog!=null?restoredOrigLog.getAbsolutePath():origLog.getAbsolutePath()));
	        // A non-null result means the data went through a temporary file that was already
	        // renamed into place. This second rename runs only if that temporary file is still
	        // present, and passes allowCopy=false, so it throws instead of copying again.
	        if (restoredOrig != null && restoredOrig.exists()) {
		       renameOrMove(restoredOrig, orig,false);
		       logTarget.log("result", "renaming :"+restoredOrig.getAbsolutePath()+" to:"+orig.getAbsolutePath());
	        }
	        if (restoredOrigLog != null && restoredOrigLog.exists()) {
		       renameOrMove(restoredOrigLog, origLog, false);
		       logTarget.log("result", "renaming :"+restoredOrigLog.getAbsolutePath()+" to:"+origLog.getAbsolutePath());
	        }
			
			// delete link file 
			logTarget.log("result", "restore successfull");
			// The link is removed only after both files have been moved, so a failure midway can
			// be retried from the same link.
			linkFile.delete();
			logTarget.log("result", "deleted link file");
			ret =true;
			return ret;
		} catch(IOException e) {
			String excdescr = describeException(e);
			logTarget.log("fatal error", " while restoring files from:"+linkContent+" exception:"+excdescr);
			throw e;
		}
	}
	
	private String describeException(Throwable thrown) {
		StringBuffer sb = new StringBuffer();
		sb.append(thrown.getClass().getName()).append(":");
		sb.append(thrown.getMessage()).append(" ");
		StackTraceElement [] stack = thrown.getStackTrace();
		if (stack.length >0) {
			sb.append("at:").append(stack[0].getClassName()).append(".");
			sb.append(stack[0].getMethodName()).append("#").append(stack[0].getLineNumber());
		} else {
			sb.append("no stack info");
		}
		return sb.toString();
	}
	
	/**
	 * Delete results are ignored. If a file remains, the later rename onto it may fail, and the
	 * copy path then takes over.
	 */
	private void deleteOriginal() {
		logTarget.log("result", "Deleting original files: "+orig.getAbsolutePath());
		orig.delete();
		origLog.delete();
	}
	
	/**
	 * If moving the log fails after the database was moved, any temporary file is removed before
	 * rethrowing.
	 */
	private void renameCompacted() throws IOException {
		logTarget.log("result", "renaming compacted files to original names");
		File tempNew = null;
		File tempNewLog = null;
		try {
			tempNew = renameOrMove(newDbFile,  orig, true);
			tempNewLog  = renameOrMove(newDbFileLog, origLog, true);
		} catch(IOException ioe) {
			// need to delete any file that was created in the process
			if (tempNew != null && tempNew.exists()) {
				tempNew.delete();			
			}
			if(tempNewLog != null && tempNewLog.exists()) {
				tempNewLog.delete();
			}
			logTarget.log("result", "renaming failed");
			throw ioe;
		}
		logTarget.log("result", "renaming successful");
	}
	
	private void initCompactDb() {
		logTarget.log("result", "starting compaction to: "+newDbFile.getAbsolutePath());
		// The copy writes the new database at newDbFile, under workingDir.
		dbc = new DBCopy(orig.getAbsolutePath(),newDbFile.getAbsolutePath(),workingDir);
		dbc.setLogger(logTarget);
		// This object is the copy's stop indicator, so stop() asks a running copy to end.
		dbc.setStopper(this);
		dbc.init();
	}
	
	/**
	 * Method which takes a file and renames it.  If the rename fails and copying
	 * is allowed, the file is copied through a temporary file instead.
	 * @param source
	 * @param dest
	 * @param allowCopy - if true, and the rename fails, then make a copy of the file
	 * @return the temporary file used for the copy, or null if the rename succeeded
	 * @throws IOException
	 */
	private File renameOrMove(File source, File dest, boolean allowCopy) throws IOException {
		// if the plain rename fails, copy the file to a temporary
		// location next to the destination, move it into place and
		// delete the original.
		File tempDest = null;
		boolean renameOk = source.renameTo(dest);
		if (renameOk == true) {
			return tempDest;
		} else if (allowCopy){
			// The temporary file is created in the destination's directory, so the final rename
			// stays within one directory.
			tempDest = File.createTempFile("compact", "", dest.getParentFile());
			FileChannel sourceChannel = new FileInputStream(source).getChannel();
	        FileChannel destinationChannel = new FileOutputStream(tempDest).getChannel();
	        try {
	            // transferTo is repeated until the whole file has been copied.
	            long size = sourceChannel.size();
	            long pos = 0;
	            while (pos < size) {
	                pos += sourceChannel.transferTo(pos, size - pos, destinationChannel);
	            }
	            sourceChannel.close();
	            destinationChannel.close();
	            boolean result = tempDest.renameTo(dest);
	            if (!result) {
	            	throw new IOException("could not rename temporary file in-place from:"
	            			+tempDest.getAbsoluteFile()+ " to:"+dest.getAbsoluteFile());
	            }
	            // at this point we can safely delete the source
	            source.delete();
	               
	         } finally {
	            if (sourceChannel != null) {
	                sourceChannel.close();
	            }
	            if (destinationChannel != null) {
	                destinationChannel.close();
	            }
	         }
		} else {
			throw new IOException("Could not rename the file("+
					source.getAbsolutePath()+", and not allowed to copy it");
		}
		return tempDest;
	}
	
	private void debugThrow() {
		boolean throwMe = false;
		if (throwMe) {
			throw new RuntimeException("Test restore..", null);
		}
	}
	
	private static LogTarget getDefaultLogTarget() {
		LogTarget lt = new LogTarget() {
			public void log(String type, String message) {
				System.out.println(type+":"+message);
			}
		};
		return lt;
	}

	/**
	 * Compaction example
	 * @param args
	 */
	public static void main(String [] args) throws EDatabaseException {
        String fullDbName=null;
        String dbFileName=null;
        if (args.length < 1) {
        	System.out.println("Must specify db name");
        	return;
        }
        fullDbName = args[0];
        File f = new File(fullDbName);
        dbFileName = f.getName();
		LogTarget lt = getDefaultLogTarget();
		// The example compacts using the current directory as the working directory.
		DBCompact dbc = new DBCompact(".",lt);
		dbc.compact(fullDbName, dbFileName);
	}
	
	/**
	 * stop() sets the flag that shouldStop() reports to the copy.
	 */
	private boolean stop = false;
	public boolean shouldStop() {
		return this.stop;
	}
	public void stop() {
		this.stop = true;
	}
	
}
