/*
 * Feeds a file's contents to a data handler, which fills this source's registered data ranges
 * through the given range sink. Text handlers get a RandomAccessFile behind a caching byte reader
 * and a character source decoded with the code page from the base class. Any other handler gets a
 * plain FileInputStream. The connection string is split on semicolons, and its first token becomes
 * the file path; the query is always empty and setting it has no effect.
 */
package com.f1j.data.source;

import com.f1j.data.adapter.RangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.Text;
import com.f1j.io.BufferedByteReader;
import com.f1j.io.ConvertingCharSource;

import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class File extends BaseDataSource implements Source, Query {
	private String[] connectionParameters;

	private String filePath;

	public File(String name) {
		super(name);
	}

	public String getConnectionParameters() {
		return getFilePath();
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getQuery() {
		return "";
	}

	/**
	 * The handler type picks the input form: Text handlers read decoded characters, and all others
	 * read raw bytes.
	 */
	public void refresh(Handler dataHander, RangeSink rangeSink) throws Exception {
		if (dataHander instanceof Text) {
			RandomAccessFile randomAccessFile = null;
			try {
				randomAccessFile = new RandomAccessFile(this.filePath, "r");
				BufferedByteReader byteReader = new BufferedByteReader(randomAccessFile);
				byteReader.startCaching();
				ConvertingCharSource convertingCharSource = new ConvertingCharSource();
				convertingCharSource.open(byteReader, super.getCodePage());
				dataHander.refresh(convertingCharSource, rangeSink, this.getDataRanges());
			}
			finally {
				// The file is closed here even when the handler throws, so a failed refresh does
				// not leave it open.
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			}
		}
		else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(this.filePath);
				dataHander.refresh(fis, rangeSink, this.getDataRanges());
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}
	}

	public void setConnectionParameters(String parameterString) {
		// Tokenize the parameter String into its component parts
		if (parameterString != null) {
			// Holds at least four fields, and more when the string has more semicolon-separated
			// tokens.
			StringTokenizer stringTokenizer = new StringTokenizer(parameterString, ";");
			int nTokens = stringTokenizer.countTokens();
			// For example, "data.csv;x" gives 2 tokens in a 4-slot array, and the path becomes
			// "data.csv".
			this.connectionParameters = new String[Math.max(4, nTokens)];
			for (int i = 0; i < nTokens; ++i) {
				this.connectionParameters[i] = stringTokenizer.nextToken();
			}
		} else {
			this.connectionParameters = null;
		}
		// A null string leaves the path unchanged; an empty string or ";;" yields no tokens, so
		// the path becomes null.
		if (this.connectionParameters != null) {
			this.setFilePath(this.connectionParameters[0]);
		}
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setQuery(String query) {
		// do nothing - Files have no query string method
	}
}
