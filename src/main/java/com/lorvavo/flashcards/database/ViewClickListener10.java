package com.lorvavo.flashcards.database;

import android.content.DialogInterface;
import android.view.View;

/**
 * flag and id are primitives fixed at construction; helper and view are cast on click and must be
 * FlashcardsHelper and View.
 */
@SuppressWarnings("Convert2Lambda")
final class ViewClickListener10 implements DialogInterface.OnClickListener {
   private final boolean flag;
   private final long id;
   private final Object helper;
   private final Object view;
   private final void invoke(DialogInterface dialog, int which) {
      ((FlashcardsHelper)helper).onViewDialogClick((View) view, id, flag, dialog, which);
   }

   public ViewClickListener10(boolean flag, long id, Object helper, Object view) {
      super();
      this.flag = flag;
      this.id = id;
      this.helper = helper;
      this.view = view;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.invoke(dialog, which);
   }
}
