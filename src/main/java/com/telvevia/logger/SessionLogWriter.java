/*
 * Appends log text to a per-buffer, per-session file in one directory and rotates files when the
 * active one would grow past maxFileSize. The active file always has sequence 1; rotation
 * renumbers this session's files upward, keeps at most maxSessionFiles of them including the new
 * active file, creates a fresh active file, and then trims the whole directory to maxTotalFiles.
 * lastLine is state kept for callers, to compare against the line last handled.
 */
package com.telvevia.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionLogWriter {
	
	private String sessionName;
	private String bufferName;
	private String directory;
	private String lastLine;
	
	/**
	 * Defaults, used unless the six-argument constructor or the setters replace them; the setters
	 * do not check their values.
	 */
	private int maxSessionFiles = 5;
	private int maxTotalFiles = 50;
	private int maxFileSize = 1000000;
	
	/**
	 * Ranks buffer categories for the comparator, where a lower value sorts earlier: radio, then
	 * event, then main, and an unlisted category sorts before all of them.
	 */
	private HashMap<String,Integer> priorities;
	
	public SessionLogWriter(String sessionid, String bufferName, String directory) {
		this.sessionName = sessionid;
		this.bufferName = bufferName;
		this.directory = directory;
		
		priorities = new HashMap<String,Integer>();
		priorities.put("main", 3);
		priorities.put("event", 2);
		priorities.put("radio", 1);
	}
	
	public SessionLogWriter(String sessionid, String bufferName, String directory, int maxSessionFiles, int maxTotalFiles, int maxFileSize) {
		this(sessionid, bufferName, directory);
		this.setMaxSessionFiles(maxSessionFiles);
		this.setMaxTotalFiles(maxTotalFiles);
		this.setMaxFileSize(maxFileSize);
	}
	
	public void setMaxSessionFiles(int maxSessionFiles){
		this.maxSessionFiles = maxSessionFiles;
	}
	
	public void setMaxTotalFiles(int maxTotalFiles){
		this.maxTotalFiles = maxTotalFiles;
	}
	
	public void setMaxFileSize(int maxFileSize){
		this.maxFileSize = maxFileSize;
	}
	
	public String getBuffer(){
		return this.bufferName;
	}
	
	public String getLastLine(){
		return this.lastLine;
	}
	
	public void setLastLine(String lastLine){
		this.lastLine = lastLine;
	}
	
	/**
	 * Returns false while no last line has been recorded, even when the argument is null.
	 */
	public boolean isLastLine(String line){
		if(this.lastLine == null) return false;
		
		return this.lastLine.equals(line);
	}
	
	public void write(String data) {
		File activeFile = new File(this.getActiveFilePath());
		String leftoverData = null;

		// If the text would overflow, it is split at the first newline at or after maxFileSize
		// minus the current length. With a limit of 1000, a file of 900 and 300 chars with
		// newlines at 50 and 150, the first 150 chars are written here, the newline is dropped and
		// the other 149 go to a new file. Without such a newline the whole text is appended past
		// the limit.
		if(activeFile.length()+data.length() > this.maxFileSize) {
			int offset = this.maxFileSize-((int) activeFile.length());
			int newlineIndex = data.indexOf("\n", offset);
			
			if(newlineIndex >= 0) {
				leftoverData = data.substring((newlineIndex + 1));
				data = data.substring(0,newlineIndex);
			}
		}
		
		// Opened in append mode and closed by try-with-resources; a write error is only logged,
		// and rotation below still happens.
		try (FileWriter fout = new FileWriter(activeFile, true)) {
			fout.write(data);
			fout.flush();
		} catch (IOException e) {
			Log.e("LoggerModule","Can't write log to file.");
		}
		
		if(leftoverData != null) {
			rotateSessionFiles();
			// The recursive call may split and rotate again when the leftover text is itself too
			// long.
			write(leftoverData);
		}
	}
	
	private String getActiveFilePath(){
		// Sequence 1 always names the newest file of this buffer and session.
		return directory+"/log-"+this.bufferName+"-"+this.sessionName+"-1.txt";
	}
	
	private HashMap<LogFileInfo,File> listLogFiles() {
		HashMap<LogFileInfo,File> retVal = new HashMap<LogFileInfo,File>();
		File logDir = new File(this.directory);
		File[] files = logDir.listFiles();
		
		// Matches a lowercase category, a session part of digits, colons and hyphens, and a
		// numeric sequence; for log-main-12-34-3.txt backtracking gives session 12-34 and sequence
		// 3. Files that do not match are ignored.
		Pattern pattern = Pattern.compile("^log-([a-z]*)-([0-9:-]*)-(\\d+)\\.txt");
		Matcher matcher = null;
	
		for(int i=0; i<files.length; i++) {
			matcher = pattern.matcher(files[i].getName());
			if(matcher.matches()) {
				LogFileInfo info = new LogFileInfo();
				info.category = matcher.group(1);
				info.timestamp = matcher.group(2);
				info.sequence = Integer.parseInt(matcher.group(3));
				// LogFileInfo has no equals or hashCode, so lookups in this map only work with
				// these same key objects.
				retVal.put(info, files[i]);
			}
		}
		return retVal;
	}
	
	private void trimTotalFiles() {
		
		HashMap<LogFileInfo,File> logFiles = this.listLogFiles();

		// Remove oldest files until we're under the limit
		if(logFiles.size() >= this.maxTotalFiles) {
			
			ArrayList<LogFileInfo> orderedLogFiles = new ArrayList<LogFileInfo>(logFiles.keySet());
			// Sorted oldest first: earlier session, then higher sequence within a session.
			Collections.sort(orderedLogFiles, new LogFileComparator());
			
			File file;
			// Deletes from the oldest end until exactly maxTotalFiles remain; the list shrinks
			// whether or not delete succeeds.
			while(orderedLogFiles.size() > this.maxTotalFiles){
				file = logFiles.get(orderedLogFiles.get(0));
				file.delete();
				orderedLogFiles.remove(0);
			}
		}
	}
	
	private void rotateSessionFiles() {
		HashMap<LogFileInfo,File> logFiles = this.listLogFiles();

		// Find the files of this buffer and session
		HashMap<Integer,File> sessionFiles = new HashMap<Integer,File>();
		Iterator<LogFileInfo> itFiles = logFiles.keySet().iterator();
		LogFileInfo info;

		while(itFiles.hasNext()) {
			info = itFiles.next();
			if(this.bufferName.equals(info.category) && this.sessionName.equals(info.timestamp)){
				sessionFiles.put(info.sequence, logFiles.get(info));
			}
		}

		ArrayList<Integer> sequences = new ArrayList<Integer>(sessionFiles.keySet());
		// Sequences are sorted highest first and the highest are dropped until fewer than
		// maxSessionFiles remain, leaving room for the new active file.
		Collections.sort(sequences, Collections.reverseOrder());

		while(sequences.size() >= this.maxSessionFiles) {
			sequences.remove(0);
		}

		// Renaming starts at the highest number so each target name is freed before it is needed.
		// With a maximum of 5 and files 1 to 5, file 5 is dropped and 4, 3, 2, 1 become 5, 4, 3,
		// 2; gaps close as well, so 1 and 3 become 2 and 3.
		int newSequence = sequences.size() + 1;
		for(Iterator<Integer> s=sequences.iterator(); s.hasNext(); ) {
			Integer index = s.next(); 
			File file = sessionFiles.get(index);
			File f = new File(this.directory+"/log-"+this.bufferName+"-"+this.sessionName+"-"+String.valueOf(newSequence)+".txt");
			file.renameTo(f);
			newSequence--;
		}

		// Create new latest
		File newLatest = new File(this.getActiveFilePath());

		try {
			newLatest.createNewFile();
		} catch (IOException e) {
			Log.e("LoggerModule","Couldn't create log file!");
		}
		
		// Trim total number of log files to maximum limit
		this.trimTotalFiles();
	}
	
	private class LogFileComparator implements Comparator<LogFileInfo> {

		@Override
		public int compare(LogFileInfo o1, LogFileInfo o2) {
			return compareLogFiles(o1, o2);
		}
		
		/**
		 * Orders by session string, then by sequence descending, then by category rank; two
		 * unlisted categories compare as equal.
		 */
		public int compareLogFiles(LogFileInfo file1, LogFileInfo file2) {
			
			if(file1.timestamp.compareTo(file2.timestamp) != 0) {
				return file1.timestamp.compareTo(file2.timestamp);
			}
			
			if(file1.sequence.compareTo(file2.sequence) != 0) {
				return ( file1.sequence.compareTo(file2.sequence) * -1 );
			}
			
			if(!priorities.containsKey(file2.category)) {
				return priorities.containsKey(file1.category) ? 1 : 0;
			}
			
			if(!priorities.containsKey(file1.category)) {
				return -1;
			}
			
			return priorities.get(file1.category).compareTo(priorities.get(file2.category));
		}
	}
	
	private class LogFileInfo {
		public String category;
		public String timestamp;
		public Integer sequence;
	}

}
