package ptbridge;

/**
 * Stand-in for the outside packet tool's link to the on-board software: the packet tool hands
 * each TC it sends to send, and receive hands a TM to the packet tool for decoding.
 */
public abstract class pt_bridge_obswif {

	/**
	 * Called by the packet tool, on the thread that sent the TC, with the encoded TC.
	 *
	 * @param data The TC
	 */
	public abstract void send(byte[] data);

	/**
	 * Decodes a TM; its name is what the next {@link PacketTool#Wait_For_TM} returns.
	 *
	 * @param data The TM
	 */
	public void receive(byte[] data) {
		PacketTool.decode(data);
	}
}
