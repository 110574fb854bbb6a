package asim.envsim.dhpu.tcutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Logger;

public class LoadFileToMemory extends LoadStreamToMemory {
    
    public LoadFileToMemory(DHPUUserInterface dhpu, PacketToolIf pt, String memoryId, int startAddress, File file, Logger logger) throws Exception {
        // The file is opened before the superclass runs, so a missing file throws
        // FileNotFoundException from here.
        super(dhpu, pt, memoryId, startAddress, new FileInputStream(file), logger);
    }
    
}
