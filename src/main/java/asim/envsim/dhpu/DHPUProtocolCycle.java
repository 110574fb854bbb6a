/*
 * Simulates the DHPU side of a TCP-driven protocol cycle as a state machine fed by two events: a
 * TCP tick and a UART frame. A tick in SYNCHRONIZE or RECEIVE_TCP sends the start-cycle request,
 * and the monitored HK TM reply starts a cascade: normal TC, then non-science request, then
 * science request, then end of cycle, each skipped when nothing is available or it is inhibited.
 * Each exchange after a send ends with an empty frame, which moves on to the next step. Every UART
 * write calls sentEDLF in the same thread to move into the matching receive state. An event that
 * is not valid in the current state raises the protocol error event and falls back to SYNCHRONIZE.
 */
package asim.envsim.dhpu;

import asim.envsim.common.DataPacket;
import asim.envsim.common.TCPInterface;

import common.Event;
import common.EventHandlerInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DHPUProtocolCycle {

    /**
     * TCP event the ReceiveTcp handler is attached to; it is replaced only through setTcp.
     */
    private Event mTcp;
    private final ReceiveTcp mTcpReceiver;
    private final DHPUUartInterface mUart;
    private States mState;
    /**
     * Remembers the previous state for Tm state
     */
    private States mPrevState;
    /**
     * Set when a TCP arrives while a cycle is still sending or receiving, so endOfProtocolCycle
     * starts the next cycle at once; cleared when the monitored HK TM of a new cycle arrives.
     */
    private boolean mReceivedTcp;
    private final ReceiveEDLFHandler mRxEDLFHandler;
    private final DHPUServicesInterface mServicesInterface;
    /**
     * When false, every event method returns at once and the state stays frozen; the public sendTc
     * still writes to the UART, but sentEDLF no longer advances the state.
     */
    private boolean enabled;
    private final Event protocolErrorEvent;
    public final Logger logger;

    /**
     * Registers itself with the services and user interfaces, then hooks the TCP and UART receive
     * events; the logger is a child of the services logger, e.g. a services logger named "dhpu"
     * gives "dhpu.ProtocolCycle".
     */
    public DHPUProtocolCycle(TCPInterface tcp, DHPUUartInterface uart,
            DHPUServicesInterface servicesInterface, DHPUUserInterface userInterface) {
        logger = Logger.getLogger(servicesInterface.getLogger().getName() + "." + "ProtocolCycle");
        servicesInterface.setDhpuProtocolSimulation(this);
        userInterface.setDhpuProtocolSimulation(this);
        mServicesInterface = servicesInterface;
        mTcpReceiver = new ReceiveTcp(this);
        setTcp(tcp);
        mUart = uart;
        mRxEDLFHandler = new ReceiveEDLFHandler();
        mUart.getRxCompleteEvent().addHandler(mRxEDLFHandler);
        mState = States.SYNCHRONIZE;
        mPrevState = States.SYNCHRONIZE;
        enabled = true;
        protocolErrorEvent = new Event("Protocol Error", logger);
    }

    /**
     * Detaches the handler from the previous TCP event before attaching it to the new one, so the
     * old event stops driving this cycle; a null argument only detaches, leaving mTcp pointing at
     * the old event.
     */
    protected final void setTcp(TCPInterface tcp) {
        if (mTcp != null) {
            mTcp.removeHandler(mTcpReceiver);
        }
        if (tcp != null) {
            mTcp = tcp;
            mTcp.addHandler(mTcpReceiver);
        }
    }

    public Event getProtocolErrorEvent() {
        return protocolErrorEvent;
    }
    private static enum States {

        SYNCHRONIZE,
        SEND_START_CYCLE_TC,
        RECEIVE_MONITORED_HK_TM,
        SEND_NORMAL_TC,
        RECEIVE_EMPTY_EDLF,
        SEND_NONSCIENCE_REQUEST_TC,
        RECEIVE_NONSCIENCE_TM,
        SEND_SCIENCE_REQUEST_TC,
        RECEIVE_SCIENCE_TM,
        COMPLETE_TC_SENDING,
        COMPLETE_TM_RECEPTION,
        RECEIVE_TCP
    }

    /**
     * Sets the current DHPU State and saves the previous.
     *
     * @param state the new state
     */
    private void setState(States state) {
        logger.log(Level.FINE, "Change state from {0} to {1}", new String[]{mState.toString(), state.toString()});
        // The previous state is kept so receivedValidEDLF can tell which request a late TM
        // answered after a TCP moved the cycle to COMPLETE_TM_RECEPTION.
        mPrevState = mState;
        mState = state;
    }

    /**
     * After a protocol error the cycle sits in SYNCHRONIZE, where frames are ignored or discarded
     * until the next TCP sends a fresh start-cycle request.
     */
    private void protocolError(String message) throws Exception {
        logger.log(Level.WARNING, "Protocol Error: {0}", message);
        protocolErrorEvent.raise();
        setState(States.SYNCHRONIZE);
    }

    /**
     * Public TCs are logged at INFO; the protocol's own request TCs pass true only to log at FINE
     * instead.
     */
    public void sendTc(Tc tc) {
        sendTc(tc, false);
    }

    private void sendTc(Tc tc, boolean protocolTc) {
        EDLFFrame edlf = new EDLFFrame();
        try {
            logger.log(protocolTc ? Level.FINE : Level.INFO, "Send TC: {0}", tc);
            // Writes half the raw TC length big-endian into bytes 4 and 5; e.g. a 20-byte TC gives
            // length 10, so index 4 gets 0x00 and index 5 gets 0x0a. A TC shorter than 6 bytes
            // throws here and is only logged.
            if (mServicesInterface.isAutomaticTcLength()) {
                int length = tc.getData().length / 2;
                tc.getData()[5] = (byte) length;
                tc.getData()[4] = (byte) (length >> 8);
            }
            edlf.substituteData(tc.getData());
            logger.log(Level.FINER, "Send EDLF. Raw data: {0}", edlf.hex());
            // sentEDLF runs right after the write, so the caller must already have set the
            // matching SEND_ state; an exception from the write skips sentEDLF and leaves the
            // state unchanged.
            mUart.write(edlf.getData());
            sentEDLF();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Could not send tc", ex);
        }
    }

    /**
     * The state is set before the inhibit check, so an inhibited request leaves the cycle parked
     * in SEND_START_CYCLE_TC.
     */
    private void sendStartCycleRequestTc() throws Exception {
        setState(States.SEND_START_CYCLE_TC);
        if (!mServicesInterface.isStartCycleRequestTcInhibited()) {
            Tc tc = mServicesInterface.getStartCycleRequestTc();
            sendTc(tc, true);
            mServicesInterface.getStartCycleRequestTcEvent().raise();
        }
    }

    /**
     * First step of the cascade after the monitored HK TM; each send method falls through to the
     * next when it has nothing to send, ending in endOfProtocolCycle.
     */
    private void sendNormalTc() throws Exception {
        if (mServicesInterface.normalTcAvailable()) {
            setState(States.SEND_NORMAL_TC);
            Tc tc = mServicesInterface.getNextNormalTc();
            sendTc(tc);
            mServicesInterface.getSentTcEvent().raise();
        } else {
            sendNonScienceRequestTc();
        }
    }

    private void sendNonScienceRequestTc() throws Exception {
        if (mServicesInterface.nonScienceBufferAvailable()
                && !mServicesInterface.isNonscienceRequestTcInhibited()) {
            setState(States.SEND_NONSCIENCE_REQUEST_TC);
            Tc tc = mServicesInterface.getNonscienceRequestTc();
            sendTc(tc, true);
            mServicesInterface.getNonscienceRequestTcEvent().raise();
        } else {
            sendScienceRequestTc();
        }
    }

    private void sendScienceRequestTc() throws Exception {
        if (mServicesInterface.scienceBufferAvailable()
                && !mServicesInterface.isScienceRequestTcInhibited()) {
            setState(States.SEND_SCIENCE_REQUEST_TC);
            Tc tc = mServicesInterface.getScienceRequestTc();
            sendTc(tc, true);
            mServicesInterface.getScienceRequestTcEvent().raise();
        } else {
            endOfProtocolCycle();
        }
    }

    /**
     * If a TCP already arrived during this cycle, the next cycle starts at once; otherwise the
     * cycle waits in RECEIVE_TCP for the next tick.
     */
    private void endOfProtocolCycle() throws Exception {
        if (enabled) {
            if (mReceivedTcp) {
                sendStartCycleRequestTc();
            } else {
                setState(States.RECEIVE_TCP);
            }
        }
    }

    /**
     * Invalid frames are tolerated in SYNCHRONIZE and in the TM receive states including
     * COMPLETE_TM_RECEPTION, so a corrupted TM only loses that frame; in RECEIVE_TCP or any send
     * state it is a protocol error.
     */
    private void receivedInvalidEDLF(String message, byte[] rawFrame) throws Exception {
        if (enabled) {
            logger.log(Level.WARNING, "Recieved Invalid EDLF Frame: {0}", message);
            mServicesInterface.receivedInvalidEDLF(new DataPacket(rawFrame, "Invalid EDLF"));
            synchronized (this) {
                switch (mState) {
                    case SYNCHRONIZE:
                    case RECEIVE_MONITORED_HK_TM:
                    case RECEIVE_EMPTY_EDLF:
                    case RECEIVE_NONSCIENCE_TM:
                    case RECEIVE_SCIENCE_TM:
                    case COMPLETE_TM_RECEPTION:
                        break;
                    default:
                        protocolError("'Received Invalid EDLF Frame' is not a valid exit from " + mState.name());
                }
            }
        }
    }

    /**
     * An empty frame closes the current exchange: after a normal TC it moves to the non-science
     * request, after non-science TMs to the science request, and after science TMs or a
     * TCP-interrupted reception it ends the cycle.
     */
    private void receivedEmptyEDLF() throws Exception {
        if (enabled) {
            logger.log(Level.FINE, "Recieved Empty EDLF Frame");
            mServicesInterface.getEmptyEDLFEvent().raise();
            // The monitor is reentrant, so the sends and the nested sentEDLF reached from inside
            // this block can lock it again in the same thread.
            synchronized (this) {
                switch (mState) {
                    case SYNCHRONIZE:
                        break;
                    case RECEIVE_EMPTY_EDLF:
                        sendNonScienceRequestTc();
                        break;
                    case RECEIVE_NONSCIENCE_TM:
                        sendScienceRequestTc();
                        break;
                    case RECEIVE_SCIENCE_TM:
                    case COMPLETE_TM_RECEPTION:
                        endOfProtocolCycle();
                        break;
                    default:
                        protocolError("'Received Empty EDLF Frame' is not a valid exit from " + mState.name());
                }
            }
        }
    }

    /**
     * Valid TMs are routed by state; the non-science and science states accept any number of TMs
     * until an empty frame arrives, while RECEIVE_MONITORED_HK_TM accepts only a monitored HK TM
     * and treats anything else as a protocol error.
     */
    private void receivedValidEDLF(byte[] data) throws Exception {
        if (enabled) {
            Tm tm = new Tm(data);
            logger.log(Level.FINER, "Recieved Valid EDLF Frame: (Tm {0}) {1}", new String[]{tm.getName(), tm.hex()});
            mServicesInterface.getValidEDLFEvent().raise();
            synchronized (this) {
                switch (mState) {
                    case SYNCHRONIZE:
                        logger.log(Level.WARNING, "Discarded valid TM while waiting for an empty frame in {0}", mState.name());
                        mServicesInterface.discardTm(tm);
                        break;
                    case RECEIVE_MONITORED_HK_TM:
                        if (tm.isMonitoredHkTm()) {
                            logger.log(Level.FINE, "Recieved Monitored HK TM");
                            mServicesInterface.receivedMonitoredHkTm(tm);
                            // A new cycle has begun, so any TCP remembered from the previous cycle
                            // is forgotten before the cascade starts.
                            mReceivedTcp = false;
                            sendNormalTc();
                        } else {
                            mServicesInterface.discardTm(tm);
                            protocolError("Received a TM that was not a Monitored HK TM in " + mState.name());
                        }
                        break;
                    case RECEIVE_EMPTY_EDLF:
                    case COMPLETE_TM_RECEPTION:
                        // Example: a TCP in RECEIVE_SCIENCE_TM moves to COMPLETE_TM_RECEPTION with
                        // previous state RECEIVE_SCIENCE_TM, so science TMs still arriving are
                        // delivered; in RECEIVE_EMPTY_EDLF the previous state is normally
                        // SEND_NORMAL_TC, so the TM is discarded.
                        if (mPrevState == States.RECEIVE_NONSCIENCE_TM) {
                            logger.log(Level.INFO, "Recieved Non-science TM while waiting for an empty frame in {0} ({1}): {2}",
                                    new Object[]{mState.name(), tm.getName(), tm.hex()});
                            mServicesInterface.receivedNonscienceTm(tm);
                        } else if (mPrevState == States.RECEIVE_SCIENCE_TM) {
                            logger.log(Level.INFO, "Recieved Science TM while waiting for an empty frame in {0} ({1}): {2}",
                                    new Object[]{mState.name(), tm.getName(), tm.size()});
                            mServicesInterface.receivedScienceTm(tm);
                        } else {
                            logger.log(Level.WARNING, "Discarded valid TM while waiting for an empty frame in {0}", mState.name());
                            mServicesInterface.discardTm(tm);
                        }
                        break;
                    case RECEIVE_NONSCIENCE_TM:
                        logger.log(Level.INFO, "Recieved Non-science Tm ({0}): {1}", new String[]{tm.getName(), tm.hex()});
                        mServicesInterface.receivedNonscienceTm(tm);
                        break;
                    case RECEIVE_SCIENCE_TM:
                        logger.log(Level.INFO, "Recieved Science Tm ({0}): {1} bytes", new Object[]{tm.getName(), tm.size()});
                        mServicesInterface.receivedScienceTm(tm);
                        break;
                    default:
                        protocolError("'Received Valid EDLF Frame' is not a valid exit from " + mState.name());
                }
            }
        }
    }

    /**
     * Advances each send state to its receive state; COMPLETE_TC_SENDING, entered when a TCP
     * arrived mid-send, goes to COMPLETE_TM_RECEPTION so the reply is still awaited before the
     * next cycle.
     */
    private void sentEDLF() throws Exception {
        if (enabled) {
            logger.log(Level.FINE, "EDLF Frame Sent");
            synchronized (this) {
                switch (mState) {
                    case SEND_START_CYCLE_TC:
                        setState(States.RECEIVE_MONITORED_HK_TM);
                        break;
                    case SEND_NORMAL_TC:
                        setState(States.RECEIVE_EMPTY_EDLF);
                        break;
                    case SEND_NONSCIENCE_REQUEST_TC:
                        setState(States.RECEIVE_NONSCIENCE_TM);
                        break;
                    case SEND_SCIENCE_REQUEST_TC:
                        setState(States.RECEIVE_SCIENCE_TM);
                        break;
                    case COMPLETE_TC_SENDING:
                        setState(States.COMPLETE_TM_RECEPTION);
                        break;
                    default:
                        protocolError("'EDLF Frame Sent' is not a valid exit from " + mState.name());
                }
            }
        }
    }

    /**
     * A tick in SYNCHRONIZE or RECEIVE_TCP starts a cycle; during sending or receiving it only
     * sets mReceivedTcp and moves to a COMPLETE_ state; a tick in SEND_START_CYCLE_TC,
     * RECEIVE_MONITORED_HK_TM or either COMPLETE_ state is a protocol error.
     */
    private void nextTcp() throws Exception {
        if (enabled) {
            logger.log(Level.FINE, "Next TCP in {0}", mState.name());
            synchronized (this) {
                switch (mState) {
                    case SYNCHRONIZE:
                        sendStartCycleRequestTc();
                        break;
                    case RECEIVE_EMPTY_EDLF:
                    case RECEIVE_NONSCIENCE_TM:
                    case RECEIVE_SCIENCE_TM:
                        mReceivedTcp = true;
                        setState(States.COMPLETE_TM_RECEPTION);
                        break;
                    case SEND_NORMAL_TC:
                    case SEND_NONSCIENCE_REQUEST_TC:
                    case SEND_SCIENCE_REQUEST_TC:
                        mReceivedTcp = true;
                        setState(States.COMPLETE_TC_SENDING);
                        break;
                    case RECEIVE_TCP:
                        sendStartCycleRequestTc();
                        break;
                    default:
                        protocolError("'Next TCP' is not a valid exit from " + mState.name());
                }
            }
            // The state is still SEND_START_CYCLE_TC only when the request was inhibited or its
            // write failed before sentEDLF, so the attempt is repeated.
            if (mState == States.SEND_START_CYCLE_TC) {
                sendStartCycleRequestTc(); // start cycle request still pending, send it again outside the lock
            }
        }
    }

    /**
     * Static handler holding an explicit back-reference; each TCP event it receives drives
     * nextTcp.
     */
    private static class ReceiveTcp implements EventHandlerInterface {

        private final DHPUProtocolCycle mProtocolCycle;

        public ReceiveTcp(DHPUProtocolCycle sim) {
            mProtocolCycle = sim;
        }

        @Override
        public void callback(Event source) throws Exception {
            mProtocolCycle.nextTcp();
        }
    }

    /**
     * On each receive-complete event it reads one frame and classifies it: a bad checksum is
     * invalid, a zero data length is empty, otherwise the desubstituted payload becomes a TM; the
     * checksum is checked first.
     */
    private class ReceiveEDLFHandler implements EventHandlerInterface {

        public ReceiveEDLFHandler() {
        }

        @Override
        public void callback(Event source) throws Exception {
            byte[] raw = mUart.read();
            if (raw == null) {
                logger.log(Level.SEVERE, "Frame was null");
            }
            try {
                EDLFFrame frame = new EDLFFrame(raw);
                logger.log(Level.FINER, "received data {0}", frame.hex());
                if (!frame.checkChecksum()) {
                    receivedInvalidEDLF("Invalid checksum", raw);
                } else if (frame.getDataLength() == 0) {
                    receivedEmptyEDLF();
                } else {
                    receivedValidEDLF(frame.desubstitueData());
                }
            } catch (EDLFFrame.InvalidSubstitutionException ex) {
                // Decoding errors become invalid-frame events, so they follow the same state rules
                // as a checksum failure.
                receivedInvalidEDLF(String.format("Invalid substitution 0x%x at %d",
                        ex.getInvalidByte(), ex.getInvalidIndex()), raw);
            } catch (EDLFFrame.InvalidFrameException ex) {
                logger.log(Level.INFO, "Invalid frame: {0}", ex.getMessage());
                receivedInvalidEDLF(ex.getMessage(), raw);
            }
        }
    }
    
    /**
     * Re-enabling resumes in whatever state the cycle was frozen in; the state is not reset.
     */
    public void enable()
    {
        logger.log(Level.INFO, "Enable DHPU Protocol Cycle Simulation");
        enabled = true;
    }
    
    /**
     * Events arriving while disabled are dropped, not queued; a TCP missed here is not remembered
     * in mReceivedTcp.
     */
    public void disable()
    {
        logger.log(Level.INFO, "Disable DHPU Protocol Cycle Simulation");
        enabled = false;
    }
}
