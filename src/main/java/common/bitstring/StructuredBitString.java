/*
 * Splits a window of a bit string into named fields, each a view over this structure, and renders
 * the nested structures for display and saving. Nesting is found two ways: by following target
 * links in structureLevel, and by recursing into fields that are themselves structures in
 * toStringFull, getTree and setDisplayFormat. The popup gains a Save Structure item that writes
 * toStringFull to a chosen file. The makeFitsHDU overloads add name and version keywords to the
 * HDU built by the no-argument overload.
 */
package common.bitstring;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.FitsException;

public class StructuredBitString extends ReferredBitString {

    /**
     * Entries stay null when the structure is built with only a field count, and every traversal
     * below skips nulls.
     */
    public final ReferredBitString[] fields;
    public String id;

    public StructuredBitString(BitString target, int offset, int bits, String id, int numberOfFields) throws ReferenceError {
        super(target, offset, bits);
        this.id=id;
        this.fields=new ReferredBitString[numberOfFields];
    }

    public StructuredBitString(BitString target, int offset, int bits, String id, int[]lengths) throws ReferenceError {
        this(target, offset, bits, id, lengths.length);
        // Fields are laid end to end from bit 0 of this structure, so lengths {3, 5} give views
        // over bits 0–2 and 3–7. If the lengths add up to more than bits, the ReferredBitString
        // constructor throws.
        int o=0;
        for (int i=0; i<lengths.length; ++i) {
            fields[i]=new ReferredBitString(this, o, lengths[i]);
            o+=lengths[i];
        }
    }

    public StructuredBitString(BitString target, int offset, int bits, String id) throws ReferenceError {
        // Builds one field that covers the whole span.
        this(target, offset, bits, id, new int[] {bits});
    }

    public int structureLevel() {
        // Counts structured ancestors through target links: 0 when the target is not a
        // StructuredBitString, and 1 for a structure nested in one.
        int result=0;
        if (this.target instanceof StructuredBitString) {
            result = ((StructuredBitString)this.target).structureLevel()+1;
        }
        return result;
    }

    public String toStringFull() {
        StringBuilder builder = new StringBuilder();
        int thisLevels = structureLevel();

        builder.append(this.id).append(":");
        
        for (BitString field : fields) {
          if (field!=null) {
            String fieldString;
            if (field instanceof StructuredBitString) {
              StructuredBitString f = (StructuredBitString) field;
              fieldString = f.toStringFull();
            } else {
                fieldString = field.toString();
            }

            String[] lines=fieldString.split("$");
            for (String line : lines) {
                builder.append("\n");
                // Indents by one tab per structure level of this object.
                for (int l=0; l<thisLevels; ++l) {
                    builder.append("\t");
                }
                builder.append(line);
            }
            
           
          }
        }
        return builder.toString();
    }

    public DefaultMutableTreeNode getTree() {
        // toString returns id, so the node is labelled with the structure's id.
        DefaultMutableTreeNode result =new DefaultMutableTreeNode(this);
         for (BitString field : fields) {
          if (field!=null) {
            if (field instanceof StructuredBitString) {
              StructuredBitString f = (StructuredBitString) field;
              result.add(f.getTree());
            } else {
                result.add(new DefaultMutableTreeNode(field));
            }
          }
        }
         return result;
    }

    @Override
    public String toString() {
        return id;
    }


    @Override
    public void setDisplayFormat(DisplayFormat value) {
        super.setDisplayFormat(value);
        // Structured fields pass the format further down through this same override.
        for (BitString b : fields) {
            if (b!=null) {
                b.setDisplayFormat(value);
            }
        }
    }

    private JMenuItem saveStructureMenuItem = null;

    @Override
    public JPopupMenu getPopup() {
        JPopupMenu result = super.getPopup();
        // The item is created and added only on the first call, so later popups don't append it
        // again.
        if (saveStructureMenuItem==null) {
            saveStructureMenuItem = new JMenuItem("Save Structure", KeyEvent.VK_S);
            saveStructureMenuItem.addActionListener(this);
            result.add(saveStructureMenuItem);
        }
        suggestedFileName=this.toString();
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Inherited menu actions are handled first, and this branch reacts only to Save Structure.
        super.actionPerformed(e);
        if (e.getSource()==saveStructureMenuItem) {
            //Create a file chooser
            
            JFileChooser fc = new JFileChooser(suggestedLocation);
            if (suggestedFileName!=null) {
                fc.setSelectedFile(new File(suggestedFileName+".txt"));
            }
            int returnVal = fc.showSaveDialog(saveStructureMenuItem);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                BufferedWriter writer=null;
                File f = fc.getSelectedFile();
                // Remembers the folder so the next save dialog opens there.
                suggestedLocation=f.getParentFile();
                try {
                    
                    writer=new BufferedWriter(new FileWriter(f));
                    writer.write(this.toStringFull());

                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                } finally {
                    // The writer is closed whether or not the write failed, and a close failure is
                    // shown as a warning too.
                    try {
                        if (writer!=null) writer.close();
                    } catch (IOException ex) {
                    JOptionPane.showMessageDialog(null, ex.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                }
                }
            }
        }
    }

    public BasicHDU makeFitsHDU(String name, int version, String versionId) throws FitsException, ReferenceError {
        BasicHDU result = makeFitsHDU(name);
        result.addValue("EXTVER", version, versionId);
        return result;
    }


    public BasicHDU makeFitsHDU(String name, int version) throws FitsException, ReferenceError {
        // The structure id becomes the comment of the EXTVER keyword.
        return makeFitsHDU(name, version, id);
    }

    public BasicHDU makeFitsHDU(String name) throws FitsException, ReferenceError {
        BasicHDU result = makeFitsHDU();
        // EXTNAME goes onto the HDU from the no-argument overload, with the id as its comment.
        result.addValue("EXTNAME", name, id);
        return result;
    }

    public BasicHDU makeFitsHDU() throws FitsException, ReferenceError {
        // Every other overload ends here, so all of them throw unless a subclass overrides this
        // one.
        throw new UnsupportedOperationException("Not supported yet.");
    }

  }
