/*
 * Copies each line of an input stream into the log on its own thread until the stream ends,
 * logging lines at info for the out channel and at error for the err channel.
 */
package de.bravania.starter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamReaderThread extends Thread {

	/**
	 * Chooses the log level for the lines read and forms part of the thread name.
	 */
	public static enum Channel {
		out,
		err
	}

	private final static Logger LOG = LoggerFactory.getLogger(StreamReaderThread.class);

	private BufferedReader      in;
	private Channel             channel;

	public StreamReaderThread(InputStream in, Channel channel) {
		super("IOReader: " + channel);
		// The stream is decoded with the platform default charset.
		this.in = new BufferedReader(new InputStreamReader(in));
		this.channel = channel;
	}

	@Override
	public void run() {
		LOG.trace(channel + ": Lesezyklus des Streams gestartet");
		String line = null;
		try {
			switch (this.channel) {
			case out:
				while ((line = this.in.readLine()) != null) {
					LOG.info(line);
				}
				break;
			case err:
				while ((line = this.in.readLine()) != null) {
					LOG.error(line);
				}
				break;
			// Any other Channel constant would log at warn with the channel as prefix.
			default:
				while ((line = this.in.readLine()) != null) {
					LOG.warn(channel + ": " + line);
				}
				break;
			}
		} catch (IOException e) {
			LOG.error(channel + ": Stream unerwartet beendet: " + e.getLocalizedMessage(), e);
		}

		LOG.trace(channel + ": Lesezyklus des Streams beendet");
	}
}
