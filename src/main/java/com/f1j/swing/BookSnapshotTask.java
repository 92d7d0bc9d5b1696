/*
 * Runnable that clones a JBook and queues a DesignerLauncher for the copy on the Swing event
 * thread. With cloneState set, the copy's model gets the original model's source, or the original
 * model itself when it has no source.
 */
package com.f1j.swing;

import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.swing.designer.DesignerLauncher;
import com.elrevia.util.Obj;

import javax.swing.SwingUtilities;

class BookSnapshotTask extends Obj implements Runnable {
   transient JBook book;
   transient boolean cloneState;

   BookSnapshotTask(JBook book, boolean cloneState) {
      this.book = book;
      this.cloneState = cloneState;
   }

   public void run() {
      JBook copy = (JBook)this.book.clone();
      if (this.cloneState) {
         BookModelImpl original = (BookModelImpl)this.book.bookModel;
         ((BookModelImpl)copy.bookModel).source = original.source != null ? original.source : original;
      }

      SwingUtilities.invokeLater(new DesignerLauncher(copy, null));
   }
}
