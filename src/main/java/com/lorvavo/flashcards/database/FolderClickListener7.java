package com.lorvavo.flashcards.database;

import android.content.DialogInterface;
import android.view.View;

import com.lorvavo.flashcards.pojos.Folder;

/**
 * View and Folder are captured at construction and cast on each click. Both must have those types,
 * or the click throws ClassCastException.
 */
@SuppressWarnings("Convert2Lambda")
final class FolderClickListener7 implements DialogInterface.OnClickListener {
   private final Object view;
   private final Object folder;
   private final void invoke(DialogInterface dialog, int which) {
      FlashcardsHelper.onFolderDialogClick((View) view, (Folder) folder,  dialog, which);
   }

   public FolderClickListener7(Object view, Object folder) {
      super();
      this.view = view;
      this.folder = folder;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
