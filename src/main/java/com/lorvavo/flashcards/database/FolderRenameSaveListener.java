/*
 * Routes a dialog button press to the static FlashcardsHelper.onFolderRenameSave, adding the view
 * and Folder given at construction. The Folder is held by reference, so the handler sees any
 * changes made to it after construction.
 */
package com.lorvavo.flashcards.database;

import android.content.DialogInterface;
import android.view.View;

import com.lorvavo.flashcards.pojos.Folder;

/** The dialog's view and the folder are captured at construction and handed on at each click. */
@SuppressWarnings("Convert2Lambda")
final class FolderRenameSaveListener implements DialogInterface.OnClickListener {
   private final View view;
   private final Folder folder;
   private final void invoke(DialogInterface dialog, int which) {
      FlashcardsHelper.onFolderRenameSave(view, folder,  dialog, which);
   }

   public FolderRenameSaveListener(View view, Folder folder) {
      super();
      this.view = view;
      this.folder = folder;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
