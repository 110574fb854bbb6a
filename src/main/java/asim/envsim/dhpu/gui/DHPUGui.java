package asim.envsim.dhpu.gui;

import asim.envsim.common.DataPacket;
import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.RawDHPUUserIf;
import asim.envsim.dhpu.Tc;
import asim.envsim.dhpu.Tm;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Deque;
import java.util.Properties;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GUI window to show state of DHPU.
 */
public class DHPUGui extends JFrameHolder.Frame {
}
