// Stand-in for the game's native engine, libMM.so (stubs/): the Robolectric shadows in this package take the
// place of every native method of the app. Each call is recorded here with its arguments, for a run to print
// and a test to read; what the engine returns is whatever the one playing the engine set below.
package com.velteno.standin.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine
{
   public static final class Call
   {
      public final String name;
      public final Object[] args;

      Call(String name, Object[] args)
      {
         this.name = name;
         this.args = args;
      }

      @Override
      public String toString()
      {
         StringBuilder text = new StringBuilder(name).append('(');
         for (int i = 0; i < args.length; i++)
         {
            Object arg = args[i];
            if (i > 0) text.append(", ");
            if (arg instanceof byte[])
               text.append(((byte[]) arg).length > 256 ? ((byte[]) arg).length + " bytes" : '"' + new String((byte[]) arg, StandardCharsets.UTF_8) + '"');
            else if (arg instanceof Object[])
               text.append(Arrays.toString((Object[]) arg));
            else if (arg instanceof String)
               text.append('"').append(arg).append('"');
            else
               text.append(arg);
         }
         return text.append(')').toString();
      }
   }

   private static final List<Call> s_calls = new ArrayList<Call>();

   /** Prints each call as it arrives. */
   public static boolean echo = false;

   // What the engine answers
   public static int analyticsFlags;
   public static String playerName;
   public static final Map<String, String> translations = new HashMap<String, String>();
   public static String facebookImageUrl;
   public static Object screenshot;

   static
   {
      reset();
   }

   private Engine() {}

   public static synchronized void reset()
   {
      s_calls.clear();
      analyticsFlags = 0;
      playerName = "Player One";
      translations.clear();
      facebookImageUrl = "";
      screenshot = null;
   }

   public static synchronized void record(String name, Object... args)
   {
      Call call = new Call(name, args);
      s_calls.add(call);
      if (echo)
         System.out.println("[engine] " + call);
   }

   public static synchronized List<Call> calls()
   {
      return new ArrayList<Call>(s_calls);
   }

   public static synchronized List<Object[]> calls(String name)
   {
      List<Object[]> found = new ArrayList<Object[]>();
      for (Call call : s_calls)
         if (call.name.equals(name))
            found.add(call.args);
      return found;
   }

   public static synchronized Object[] last(String name)
   {
      List<Object[]> found = calls(name);
      return found.isEmpty() ? null : found.get(found.size() - 1);
   }

   static byte[] utf8(String text)
   {
      return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
   }
}
