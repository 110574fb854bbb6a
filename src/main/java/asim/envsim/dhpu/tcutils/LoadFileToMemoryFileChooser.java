/*
 * Presents a Swing window where the user enters a memory ID and start address and picks a file,
 * then starts a LoadFileToMemory transfer of that file and raises completion when it ends or when
 * nothing is loaded. initInterface must be called after the constructor and before any user
 * action, because the chooser and window-closing handlers use the logger and the completion event
 * it creates. Approving a file registers the shared CompletionReporter on the new loader and a
 * warning popup on its failure event; cancelling, a setup error or closing the window raise
 * completion directly.
 */
package asim.envsim.dhpu.tcutils;

import asim.envsim.dhpu.DHPUUserInterface;
import asim.envsim.dhpu.PacketToolIf;

import common.Event;
import common.EventHandlerInterface;
import common.gui.WarningPopUp;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class LoadFileToMemoryFileChooser extends javax.swing.JFrame
{
	private DHPUUserInterface dhpu;
	private PacketToolIf pt;
	private Logger logger;	
	/**
	 * Replaced by a new loader on each approved selection.
	 */
	private LoadFileToMemory fileLoader;
	
	/**
	 * Fires when the file upload is complete
	 */
	public Event completion;
	/**
	 * One reporter instance, created in initInterface and attached to each new loader in turn.
	 */
	private CompletionReporter completionReporter;
	private class CompletionReporter implements EventHandlerInterface
	{
		@Override
		public void callback(Event source) throws Exception
		{
			logger.log(Level.INFO, "Finished file loading");
			completion.raise();
			// Detaching from the finished loader leaves the reporter free to be attached to the
			// next one.
			source.removeHandler(this);
		}
	}

	/**
	 * Creates new form LoadFileToMemoryFileChooser
	 */
	public LoadFileToMemoryFileChooser()
	{

		initComponents();
	}

	/**
	 * Call this method after the default constructor to initialise the objects
	 * that need the DHPU and PacketTool 
	 * @param dhpu
	 * @param pt
	 * @param logger
	 */
	public void initInterface(DHPUUserInterface dhpu, 
			PacketToolIf pt, 
			Logger logger)
	{
		this.dhpu = dhpu; 
		this.pt = pt;
		this.logger = logger;

		// Callers add their handlers to this event after initInterface, since it is created here.
		completion = new Event("Completion", logger);
		completionReporter = new CompletionReporter();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		memoryIdField = new javax.swing.JTextField();
		jLabel2 = new javax.swing.JLabel();
		startAddressField = new javax.swing.JTextField();
		fileChooser = new javax.swing.JFileChooser();

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		jLabel1.setText("Memory ID");

		// Default text, passed unchanged to the loader as the memory ID.
		memoryIdField.setText("1000");

		jLabel2.setText("Start Address");

		// Parsed with Integer.decode, so the 0x prefix selects hexadecimal.
		startAddressField.setText("0x00000000");

		fileChooser.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fileChooserActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The memory ID and start address pairs share one row, 79 pixels apart, with the chooser
		// on its own row below.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(memoryIdField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(79, 79, 79)
				.addComponent(jLabel2)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(startAddressField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addGroup(layout.createSequentialGroup()
				.addComponent(fileChooser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, Short.MAX_VALUE))
		);
		// The labels and fields are baseline-aligned in the top row, above the chooser.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(memoryIdField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel2)
					.addComponent(startAddressField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(fileChooser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * The chooser fires both for approve and for cancel, and the action command tells them apart.
	 */
	private void fileChooserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fileChooserActionPerformed
		// Without an approved file nothing is loaded, but completion still fires so anyone waiting
		// on it is notified.
		if (javax.swing.JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand()) && fileChooser.getSelectedFile() != null)
		{
			try {
				logger.log(Level.INFO, "File chosen {0}", fileChooser.getSelectedFile());
				// Integer.decode gives 256 for "0x00000100" and 8 for "010" (leading zero is
				// octal). A value past Integer.MAX_VALUE such as "0x80000000" throws
				// NumberFormatException, which the catch below handles.
				fileLoader = new LoadFileToMemory(dhpu, pt, memoryIdField.getText(), Integer.decode(startAddressField.getText()), fileChooser.getSelectedFile(), logger);
				fileLoader.addHandler(completionReporter);
				// Built from the texts as entered, so the popup shows the same memory ID and
				// address the user typed.
				String message = "Loading "+fileChooser.getSelectedFile().getAbsolutePath()+" to "
							+"Memory ID "+memoryIdField.getText()+", "
							+"Address "+startAddressField.getText()+" failed";
				fileLoader.failedEvent.addHandler(new WarningPopUp(message, "Load Failed", false));
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Could not load file", ex);
				// A null parent centres the dialog on the screen instead of on this frame.
				JOptionPane.showMessageDialog(null, ex.getMessage(), "Could not load file", JOptionPane.WARNING_MESSAGE);
				try {
					// Raised here because no loader exists to raise it, so anything waiting on
					// completion still returns.
					completion.raise();
				} catch (Exception eex) {
					logger.log(Level.SEVERE, null, eex);
				}
			}		
		}
		else
		{
			try {
				completion.raise();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, null, ex);
			}
		}
		// Hides the frame in every case, so the same instance can be shown again.
		setVisible(false);
	}//GEN-LAST:event_fileChooserActionPerformed

	private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		// Closing the window counts as finishing, so waiters on completion are released.
		try {
			completion.raise();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
		}
	}//GEN-LAST:event_formWindowClosing

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		//<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
		/* If Nimbus is not available, stay with the default look and feel.
		 */
		try {
			// Uses Nimbus when it is installed; otherwise the default look and feel stays.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(LoadFileToMemoryFileChooser.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		//</editor-fold>

		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new LoadFileToMemoryFileChooser().setVisible(true);
			}
		});
	}

	// Variables declaration//GEN-BEGIN:variables
	private javax.swing.JFileChooser fileChooser;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JTextField memoryIdField;
	private javax.swing.JTextField startAddressField;
	// End of variables declaration//GEN-END:variables
}
