/*
 * Loads and saves a text file as an array of trimmed lines. load caches the lines and rereads the
 * file only when its modification time is newer than at the last read. Repeated calls on an
 * unchanged file therefore return the cached list.
 */
package jp.co.bravabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import jp.co.bravabex.util.Toolkit;

public final class LinesFile {

	private ArrayList<String> list = new ArrayList<String>();
	private File file;
	/**
	 * -1 is below any time File.lastModified returns, including 0 for a missing file, so the first
	 * load always reads.
	 */
	private long lastModified = -1;
	
	public LinesFile(final String filename) {
		file = new File(filename);
	}

	public LinesFile(final File file) {
		this.file = new File(file.getAbsolutePath());
	}
	
	public final String[] load() throws IOException {
		return load(true);
	}

	public final String[] load(final boolean skipEmpty) throws IOException {
		long currentLastModified = file.lastModified();
		if(lastModified < currentLastModified) {
			list.clear();
			try(BufferedReader r = new BufferedReader(new FileReader(file))) {
				String line = null;
				while((line = r.readLine()) != null) {
					line = line.trim();
					// Lines that start with # after trimming are treated as comments and dropped.
					if(line.startsWith("#")) continue;
					// Emptiness is tested after trimming, so lines holding only whitespace count
					// as empty.
					if(line.length()==0 && skipEmpty) continue;
					list.add(line);
				}
			}
			lastModified = currentLastModified;
		}
		return Toolkit.toArray(list);
	}

	public final void store(final String[] lines) throws IOException {
		store(lines, true);		
	}
	
	public final void store(final String[] lines, final boolean skipEmpty) throws IOException {
		if(lines != null) {
			try(PrintWriter w = new PrintWriter(new FileWriter(file))) {
				for(int i = 0; i < lines.length; ++i) {
					// Null entries are always skipped, empty ones only when skipEmpty is true, and
					// unlike load this check does not trim.
					if(lines[i]==null) continue;
					if(lines[i].length()==0 && skipEmpty) continue;
					w.println(lines[i]);
				}
				w.flush();
			}			
		}
	}
}
