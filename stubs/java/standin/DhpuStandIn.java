package standin;

import asim.envsim.dhpu.EDLFFrame;
import asim.envsim.dhpu.PacketToolUtils;
import asim.envsim.dhpu.Utc;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import ptbridge.PacketCodec;

/**
 * Stand-in for the DHPU device, which is not rebuilt: a plain peer that answers the simulator's
 * protocol cycle over a TCP port on this machine. It names TCs and builds TMs with the packet
 * tool stand-in's codec and the same description files.
 *
 * Usage: DhpuStandIn PORT TM_FILE TC_FILE [OBSERVATION_FOLDER]
 */
public class DhpuStandIn implements Runnable {

	private static final Logger logger = Logger.getLogger(DhpuStandIn.class.getName());
	private static final int MEMORY_SIZE = 4 * 1024 * 1024;
	private static final int MAX_TM_DATA = 512;

	private final ServerSocket server;
	private final PacketCodec codec = new PacketCodec();
	private final File observationFolder;
	private final Queue<byte[]> nonscienceTms = new ArrayDeque<byte[]>();
	private final Queue<byte[]> scienceTms = new ArrayDeque<byte[]>();
	private final Map<String, byte[]> memories = new HashMap<String, byte[]>();
	private long mode = 1;
	private int observationId = 0;

	public DhpuStandIn(int port, String tmFile, String tcFile, File observationFolder) throws IOException {
		if (codec.load(tmFile) != 0 || codec.load(tcFile) != 0) {
			throw new IOException("Cannot load " + tmFile + " and " + tcFile);
		}
		this.observationFolder = observationFolder;
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Serves one simulator after the other until closed.
	 */
	@Override
	public void run() {
		try {
			while (true) {
				try (Socket socket = server.accept()) {
					socket.setTcpNoDelay(true);
					logger.log(Level.INFO, "Simulator connected");
					serve(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
				} catch (IOException ex) {
					if (server.isClosed()) {
						throw ex;
					}
					logger.log(Level.WARNING, "Connection lost", ex);
				}
			}
		} catch (IOException ex) {
			logger.log(Level.INFO, "Stopped");
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * @return the next frame, STX to ETX, or null at the end of the stream
	 */
	private static byte[] readFrame(InputStream in) throws IOException {
		int b;
		do {
			b = in.read();
		} while (b >= 0 && b != 0x02);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		while (b >= 0) {
			frame.write(b);
			if (b == 0x03) {
				return frame.toByteArray();
			}
			b = in.read();
		}
		return null;
	}

	private static void write(OutputStream out, byte[] packet) throws IOException {
		EDLFFrame frame = new EDLFFrame();
		try {
			frame.substituteData(packet);
		} catch (EDLFFrame.FrameOverrunException ex) {
			throw new IOException(ex);
		}
		out.write(frame.getData());
		out.flush();
	}

	/**
	 * Builds a TM from its name and pairs of field names and values.
	 */
	private byte[] tm(String name, String... fieldsAndValues) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			values.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		byte[] data = codec.encode(name, values);
		data[4] = (byte) (data.length / 2 >> 8);
		data[5] = (byte) (data.length / 2);
		return data;
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		byte[] frame;
		while ((frame = readFrame(in)) != null) {
			byte[] tc;
			try {
				tc = new EDLFFrame(frame).desubstitueData();
			} catch (EDLFFrame.InvalidFrameException ex) {
				logger.log(Level.WARNING, "Invalid frame", ex);
				continue;
			}
			String name = codec.name(tc, true);
			logger.log(Level.FINE, "Received {0}", name);
			if ("StartCycleRequestTC".equals(name)) {
				long commanded = Long.parseLong(codec.decode(name, tc).get("Packet Data.DHPU Mode"));
				if (commanded != mode) {
					mode = commanded;
					nonscienceTms.add(event("ModeEventTM", "Packet Data.Event Data.Current Mode", String.valueOf(mode)));
				}
				write(out, tm("MonitoredHkTM", "Packet Data.SW Mode", String.valueOf(mode)));
			} else if ("NonscienceRequestTC".equals(name)) {
				sendAll(nonscienceTms, out);
			} else if ("ScienceRequestTC".equals(name)) {
				collectObservations();
				sendAll(scienceTms, out);
			} else {
				write(out, new byte[0]);
				boolean done = execute(name, tc);
				nonscienceTms.add(tm("TcVerificationTM",
					"Packet Data.TC Header.Class", String.valueOf(tc[2] & 0xFF),
					"Packet Data.TC Header.Class.Packet Type", String.valueOf(tc[3] & 0xFF),
					"Packet Data.Result", done ? "1" : "2"));
			}
		}
	}

	/**
	 * An event TM stamped with the current time.
	 */
	private byte[] event(String name, String... eventData) {
		Utc now = new Utc();
		List<String> fieldsAndValues = new ArrayList<String>(Arrays.asList(eventData));
		Collections.addAll(fieldsAndValues, "Packet Data.Time.Year", String.valueOf(now.getYear()),
			"Packet Data.Time.Milliseconds", String.valueOf(now.getMilliseconds()),
			"Packet Data.Time.Seconds", String.valueOf(now.getSeconds()));
		return tm(name, fieldsAndValues.toArray(new String[0]));
	}

	/**
	 * Each file in the observation folder, by name, becomes an observation: an initial science TM
	 * and continuation TMs of up to 512 bytes, and an observation event. The file is deleted.
	 */
	private void collectObservations() throws IOException {
		File[] files = observationFolder == null ? null : observationFolder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			byte[] data = Files.readAllBytes(file.toPath());
			Files.delete(file.toPath());
			String id = String.valueOf(++observationId);
			int packets = Math.max(1, (data.length + MAX_TM_DATA - 1) / MAX_TM_DATA);
			for (int packet = 0; packet < packets; packet++) {
				String last = packet == packets - 1 ? "1" : "0";
				String octets = PacketToolUtils.generateOctetString(Arrays.copyOfRange(data,
					packet * MAX_TM_DATA, Math.min(data.length, (packet + 1) * MAX_TM_DATA)));
				if (packet == 0) {
					scienceTms.add(tm("ScienceInitialTM", "Packet Data.Observation ID", id,
						"Packet Data.Last Packet", last, "Packet Data.Observation Data", octets));
				} else {
					scienceTms.add(tm("ScienceContinuationTM", "Packet Data.Observation ID", id,
						"Packet Data.Continuation ID", String.valueOf(packet - 1),
						"Packet Data.Last Packet", last, "Packet Data.Observation Data", octets));
				}
			}
			nonscienceTms.add(event("ObservationEventTM", "Packet Data.Event Data.Number of TM Packets",
				String.valueOf(packets), "Packet Data.Event Data.Observation Priority", "1"));
			logger.log(Level.INFO, "Observation {0} from {1}", new Object[]{id, file});
		}
	}

	private static void sendAll(Queue<byte[]> tms, OutputStream out) throws IOException {
		while (!tms.isEmpty()) {
			write(out, tms.remove());
		}
		write(out, new byte[0]);
	}

	/**
	 * Carries out a normal TC.
	 *
	 * @return false when it cannot be carried out
	 */
	private boolean execute(String name, byte[] tc) {
		if ("LoadMemoryTC".equals(name) || "DumpMemoryTC".equals(name)) {
			Map<String, String> values = codec.decode(name, tc);
			String memoryId = values.get("Packet Data.Memory ID");
			byte[] memory = memories.get(memoryId);
			if (memory == null) {
				memory = new byte[MEMORY_SIZE];
				memories.put(memoryId, memory);
			}
			int address = (int) Math.min(Long.parseLong(values.get("Packet Data.Start Address")), MEMORY_SIZE);
			if ("LoadMemoryTC".equals(name)) {
				byte[] data = PacketToolUtils.interpretOctetString(values.get("Packet Data.Load Data"));
				if (address + data.length > MEMORY_SIZE) {
					return false;
				}
				System.arraycopy(data, 0, memory, address, data.length);
			} else {
				long octets = Long.parseLong(values.get("Packet Data.Nof Octets"));
				if (address + octets > MEMORY_SIZE) {
					return false;
				}
				for (int offset = 0; offset < octets; offset += MAX_TM_DATA) {
					int end = (int) Math.min(octets, offset + MAX_TM_DATA);
					nonscienceTms.add(tm("MemoryDumpTM", "Packet Data.Memory ID", memoryId,
						"Packet Data.Start Address", String.valueOf(address + offset),
						"Packet Data.Dump Data", PacketToolUtils.generateOctetString(
							Arrays.copyOfRange(memory, address + offset, address + end))));
				}
			}
			return true;
		}
		return "ConnectionTestTC".equals(name);
	}

	public static void main(String[] args) throws IOException {
		File observationFolder = args.length > 3 ? new File(args[3]) : null;
		new DhpuStandIn(Integer.parseInt(args[0]), args[1], args[2], observationFolder).run();
	}
}
