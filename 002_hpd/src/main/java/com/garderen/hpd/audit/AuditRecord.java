/*
 * Collects log lines under a title at either INFO or DEBUG level, then writes them to a log4j
 * logger. A line is kept only if its level ordinal is no greater than the record's, so a DEBUG
 * record keeps both kinds and an INFO record drops DEBUG lines. emit sends a DEBUG record as
 * messages of at most 20 tab-indented lines each, and an INFO record as a single line joined with
 * semicolons.
 */
package com.garderen.hpd.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class AuditRecord implements Serializable {

	/**
	 * Declaration order matters: INFO has ordinal 0 and DEBUG has ordinal 1, and add compares
	 * these ordinals.
	 */
	public static enum Level {INFO,DEBUG};
	
	private String title;
	
	private List<String> lines;
	private Level level;
	
	/**
	 * The most lines emit puts into one DEBUG message.
	 */
	private int MAX_LINES_PER_AUDIT = 20;
	
	public AuditRecord(Level level) {
		this.level = level;
		this.title = "unknown"; 
		this.lines = new ArrayList<>();
	}

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	public List<String> getLines() {
		return lines;
	}



	public Level getLevel() {
		return level;
	}
	
	public boolean isInfo() {
		return level.equals(Level.INFO);
	}
	
	public boolean isDebug() {
		return level.equals(Level.DEBUG);
	}
	
	public void addInfo(String info) {
		add(Level.INFO, info);
	}
	public void addInfo(String key, String val) {
		add(Level.INFO, key, val);
	}

	public void addDebug(String info) {
		add(Level.DEBUG, info);
	}
	public void addDebug(String key, String val) {
		add(Level.DEBUG, key, val);
	}
	
	/**
	 * add the info, but omit it if the given level is more detailed than this record's level
	 */
	public void add(Level level, String info) {
		// For an INFO record (0), a DEBUG line (1) fails 0 >= 1 and is dropped, while an INFO line
		// passes.
		if (this.level.ordinal() >= level.ordinal()) {
			lines.add(info);
		}
	}
	public void add(Level level, String key, String val) {
		if (this.level.ordinal() >= level.ordinal()) {
			lines.add(keyval(key,val));
		}
	}
	
	private String keyval(String key, String val) {
		return key + "=[" + val + "]";
	}
	
	private static final String NL = System.getProperty("line.separator");
	
	public void emit(Logger logger) {
		if (isDebug()) {
			if (! logger.isDebugEnabled()) {
				return;
			}
			
			Iterator<String> it = lines.iterator();
			boolean first = true;
			// As a do-while, this logs the title even when the record has no lines.
			do {
				StringBuilder sb  = new StringBuilder();
				
				int output = 0;
				if (first) {
					sb.append(getTitle());
					first = false;
				} else {
					sb.append(getTitle()).append(" (continued)");
				}

				// The hasNext test comes before the counter, so no line is consumed and then lost.
				// With 45 lines this logs 20, 20 and 5, and the later messages are titled
				// "(continued)".
				while (it.hasNext() && output++ < MAX_LINES_PER_AUDIT) {
					sb.append(NL).append("\t").append(it.next());
				}
				logger.debug(sb.toString());
			} while (it.hasNext());
		} else if (isInfo()) {
			if (! logger.isInfoEnabled()) {
				return;
			}
			List<String> lines = getLines();
			// An INFO record with no lines logs nothing, unlike a DEBUG record.
			if (lines.size() > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(getTitle());
				for(String line: lines) {
					sb.append("; ").append(line);
				}
				logger.info(sb.toString());
			}
		}
	}
}
