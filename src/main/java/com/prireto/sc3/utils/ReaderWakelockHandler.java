/*
 * Gives one shared instance of this PartialWakelockHandler subtype, created when the nested holder
 * class is first initialized.
 */
package com.prireto.sc3.utils;

public class ReaderWakelockHandler extends PartialWakelockHandler {
   public static class SingletonHolder {
      public static final ReaderWakelockHandler instance = new ReaderWakelockHandler();
   }

   private ReaderWakelockHandler() {
   }

   public static ReaderWakelockHandler getInstance() {
      return SingletonHolder.instance;
   }
}
