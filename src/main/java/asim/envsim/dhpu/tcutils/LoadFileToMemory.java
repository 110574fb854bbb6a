package asim.envsim.dhpu.tcutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

public class LoadFileToMemory extends LoadStreamToMemory {
    
    public LoadFileToMemory(DHPUUserInterface dhpu, PacketToolIf pt, String memoryId, int startAddress, File file, Logger logger) throws Exception {
        // The file is read whole, and closed, before the superclass runs, so a missing file throws
        // NoSuchFileException from here.
        super(dhpu, pt, memoryId, startAddress, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), logger);
    }
    
}
