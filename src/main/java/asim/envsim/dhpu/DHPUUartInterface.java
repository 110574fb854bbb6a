package asim.envsim.dhpu;

import common.Event;

/**
 * Interface for the UART between the ADHI and DHPU
 * 
 * Needs to provide events for when a frame has been received or when the write is finished.
 */
public interface DHPUUartInterface {
    
    /**
     * Returns the UART receive complete event
     * @return the receive complete event
     */
    Event getRxCompleteEvent();
    
    /**
     * Gets the UART finished sending event
     * @return the transmit complete event
     */
    Event getTxCompleteEvent();
    
    /**
     * Reads a frame from the UART
     * 
     * @return the received frame
     */
    byte[] read();
    
    /**
     * Writes a frame to the UART
     * 
     * @param frame the frame to write
     */
    void write(byte[] frame);
}
