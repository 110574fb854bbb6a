package ptbridge;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Stand-in for the outside packet tool, which cannot be had here: the calls the simulator makes,
 * done with {@link PacketCodec} on the description files of stubs/pt. State is static and
 * guarded by one lock, which is never held while the tool calls out or waits.
 */
public class PacketTool {

	private static final Object lock = new Object();
	private static PacketCodec codec = new PacketCodec();
	/**
	 * The current values of each TC, made from its initial values on first use.
	 */
	private static final Map<String, Map<String, String>> tcValues = new HashMap<String, Map<String, String>>();
	/**
	 * The values of the last TM received of each name.
	 */
	private static final Map<String, Map<String, String>> tmValues = new HashMap<String, Map<String, String>>();
	private static pt_bridge_obswif obswif;
	private static String decodedTm = "";
	private static long tcId = 0;
	private static Writer tmLog;
	private static JFrame gui;
	private static CountDownLatch guiClosed;

	/**
	 * Forgets all that was loaded.
	 */
	public static void Init(String databaseDir) {
		synchronized (lock) {
			codec = new PacketCodec();
			tcValues.clear();
			tmValues.clear();
			decodedTm = "";
		}
	}

	public static void Set_Obsw_If(pt_bridge_obswif obswIf) {
		synchronized (lock) {
			obswif = obswIf;
		}
	}

	public static int Load_TC_Packet_Structure_Description(String path) {
		synchronized (lock) {
			return codec.load(path);
		}
	}

	public static int Load_TM_Packet_Structure_Description(String path) {
		synchronized (lock) {
			return codec.load(path);
		}
	}

	public static int Load_TC_Packet_Value_Description(String path) {
		synchronized (lock) {
			return codec.loadValues(path);
		}
	}

	/**
	 * Engineering units are the real tool's; this only checks that the file opens.
	 */
	public static int Load_Calibration(String path) {
		try (FileInputStream in = new FileInputStream(path)) {
			return 0;
		} catch (IOException ex) {
			return 1;
		}
	}

	/**
	 * The field name in a "TC.FIELD." or "TM.FIELD." path.
	 */
	private static String field(String path) {
		return path.length() > 4 ? path.substring(3, path.length() - 1) : "";
	}

	private static Map<String, String> tc(String tc) {
		Map<String, String> values = tcValues.get(tc);
		if (values == null && codec.tcNames().contains(tc)) {
			values = codec.initialValues(tc);
			tcValues.put(tc, values);
		}
		return values;
	}

	private static String value(Map<String, String> values, String path) {
		String value = values == null ? null : values.get(field(path));
		return value == null ? "" : value;
	}

	/**
	 * @return the current value, or "" for an unknown TC or field
	 */
	public static String Get_TC_Value(String tc, String path) {
		synchronized (lock) {
			return value(tc(tc), path);
		}
	}

	/**
	 * @return 0, or non-zero for an unknown TC or field or a value that does not fit
	 */
	public static int Set_TC_Value(String tc, String path, String value) {
		synchronized (lock) {
			Map<String, String> values = tc(tc);
			String kept = codec.value(tc, field(path), value);
			if (values == null || kept == null) {
				return 1;
			}
			values.put(field(path), kept);
			return 0;
		}
	}

	/**
	 * Encodes the TC from its current values and hands it to the link's send on this thread.
	 *
	 * @return a running id, or -1 for an unknown TC or no link
	 */
	public static long Send_Controlled_TC(String tc, boolean option1, boolean option2) {
		byte[] data;
		long id;
		pt_bridge_obswif link;
		synchronized (lock) {
			Map<String, String> values = tc(tc);
			if (values == null || obswif == null) {
				return -1;
			}
			data = codec.encode(tc, values);
			id = ++tcId;
			link = obswif;
		}
		link.send(data);
		return id;
	}

	/**
	 * Decodes a TM; it is kept by name and logged.
	 */
	static void decode(byte[] data) {
		synchronized (lock) {
			String name = codec.name(data, false);
			decodedTm = name == null ? "" : name;
			if (name != null) {
				Map<String, String> values = codec.decode(name, data);
				tmValues.put(name, values);
				log(name, values);
			}
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Appends the TM to pt_bridge_tm.xml in the working folder, opened on the first TM.
	 */
	private static void log(String name, Map<String, String> values) {
		try {
			if (tmLog == null) {
				tmLog = new FileWriter("pt_bridge_tm.xml");
				tmLog.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tms>\n");
			}
			tmLog.write("<tm name=\"" + xml(name) + "\" time=\"" + System.currentTimeMillis() + "\">\n");
			for (Map.Entry<String, String> e : values.entrySet()) {
				tmLog.write("\t<field name=\"" + xml(e.getKey()) + "\">" + xml(e.getValue()) + "</field>\n");
			}
			tmLog.write("</tm>\n");
			tmLog.flush();
		} catch (IOException ex) {
			Logger.getLogger(PacketTool.class.getName()).log(Level.WARNING, "Could not log TM", ex);
		}
	}

	/**
	 * Decoding is done in receive, so nothing is waited for.
	 *
	 * @return the name of the TM decoded since the last call, or "" when none was decoded
	 */
	public static String Wait_For_TM(float timeout) {
		synchronized (lock) {
			String name = decodedTm;
			decodedTm = "";
			return name;
		}
	}

	/**
	 * @return the value in the last TM of that name, or "" for an unknown TM or field
	 */
	public static String Get_TM_Value(String tm, String path) {
		synchronized (lock) {
			return value(tmValues.get(tm), path);
		}
	}

	/**
	 * A window listing the loaded TCs with a Send button. Blocks until the window is closed or
	 * {@link #Exit} is called.
	 */
	public static void Start_GUI(String tmStruct, String tcStruct, String tcValues, String[] calibrations) {
		final CountDownLatch closed = new CountDownLatch(1);
		final List<String> names;
		synchronized (lock) {
			names = codec.tcNames();
			guiClosed = closed;
		}
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				final JFrame frame = new JFrame("Packet Tool");
				final JList<String> list = new JList<String>(names.toArray(new String[0]));
				JButton send = new JButton("Send");
				send.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						for (String tc : list.getSelectedValuesList()) {
							Send_Controlled_TC(tc, false, false);
						}
					}
				});
				frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						closed.countDown();
					}
				});
				frame.add(new JScrollPane(list));
				frame.add(send, java.awt.BorderLayout.SOUTH);
				frame.setSize(300, 400);
				synchronized (lock) {
					if (guiClosed != closed) {
						return;
					}
					gui = frame;
				}
				frame.setVisible(true);
			}
		});
		try {
			closed.await();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Closes the TM log and the window.
	 */
	public static void Exit() {
		final JFrame frame;
		CountDownLatch closed;
		synchronized (lock) {
			frame = gui;
			closed = guiClosed;
			gui = null;
			guiClosed = null;
			if (tmLog != null) {
				try {
					tmLog.write("</tms>\n");
					tmLog.close();
				} catch (IOException ex) {
					Logger.getLogger(PacketTool.class.getName()).log(Level.WARNING, "Could not close the TM log", ex);
				}
				tmLog = null;
			}
		}
		if (closed != null) {
			closed.countDown();
		}
		if (frame != null) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					frame.dispose();
				}
			});
		}
	}
}
