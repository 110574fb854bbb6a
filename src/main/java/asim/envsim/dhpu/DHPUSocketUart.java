package asim.envsim.dhpu;

import common.Event;
import common.EventHandlerInterface;
import common.InputStreamEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UART reached over a TCP socket, as through a serial-to-network link. Received bytes are gathered
 * into EDLF frames, from STX up to the first ETX; inside a frame an ETX byte is always escaped.
 */
public class DHPUSocketUart implements DHPUUartInterface {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	private final Socket socket;
	private final OutputStream output;
	private final InputStreamEvent input;
	private final Event rxCompleteEvent;
	private final Event txCompleteEvent;
	private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	public final Logger logger;

	/**
	 * The socket's input, where a read of no bytes waits for the next byte, so that the input
	 * event's loop waits for data instead of polling.
	 */
	private static class WaitingInputStream extends PushbackInputStream {

		WaitingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				int next = read();
				if (next >= 0) {
					unread(next);
				}
				return 0;
			}
			return super.read(b, off, len);
		}
	}

	/**
	 * Gathers the available bytes into frames; each whole frame is queued and announced.
	 */
	private class Receiver implements EventHandlerInterface {

		@Override
		public void callback(Event source) throws Exception {
			InputStream stream = input.getStream();
			byte[] bytes = new byte[stream.available()];
			int length = stream.read(bytes);
			for (int i = 0; i < length; i++) {
				// Bytes before an STX belong to no frame and are dropped.
				if (bytes[i] == STX) {
					frame.reset();
				}
				frame.write(bytes[i]);
				if (bytes[i] == ETX) {
					frames.add(frame.toByteArray());
					frame.reset();
					rxCompleteEvent.raise();
				}
			}
		}
	}

	/**
	 * Connects to the link.
	 *
	 * @param host The host of the link
	 * @param port The TCP port of the link
	 * @param parentLogger Parent logger for the UART
	 * @throws IOException When the link cannot be reached
	 */
	public DHPUSocketUart(String host, int port, Logger parentLogger) throws IOException {
		logger = Logger.getLogger(parentLogger.getName() + ".uart");
		socket = new Socket(host, port);
		// Like a UART, each frame goes out at once.
		socket.setTcpNoDelay(true);
		output = socket.getOutputStream();
		rxCompleteEvent = new Event("UART Rx Complete", logger);
		txCompleteEvent = new Event("UART Tx Complete", logger);
		input = new InputStreamEvent(new WaitingInputStream(socket.getInputStream()), "UART Input", logger);
		input.addHandler(new Receiver());
	}

	@Override
	public Event getRxCompleteEvent() {
		return rxCompleteEvent;
	}

	@Override
	public Event getTxCompleteEvent() {
		return txCompleteEvent;
	}

	/**
	 * @return the next received frame, or null when none is queued
	 */
	@Override
	public byte[] read() {
		return frames.poll();
	}

	/**
	 * Sends a frame.
	 *
	 * @throws UncheckedIOException When the link fails
	 */
	@Override
	public synchronized void write(byte[] frame) {
		try {
			output.write(frame);
			output.flush();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		try {
			txCompleteEvent.raise();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Tx complete handler failed", ex);
		}
	}

	/**
	 * Stops receiving and closes the link. Not to be called from a receive handler.
	 */
	public void close() throws Exception {
		// Ends a waiting read, so that the input loop can stop.
		socket.shutdownInput();
		input.delete();
		socket.close();
	}
}
