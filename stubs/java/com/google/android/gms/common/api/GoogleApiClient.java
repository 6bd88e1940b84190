// Stand-in for Google Play services' GoogleApiClient (stubs/), for Play Games sign-in. connect() answers
// on the main thread, as the service does: onConnected once the user has signed in on this device (through
// SignInActivity), otherwise a SIGN_IN_REQUIRED failure whose resolution is SignInActivity.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
   /** Whether the user has signed in to Play Games on this device. */
   public static boolean signedIn;

   public boolean connected;
   private boolean m_connecting;
   private final Context m_context;
   private final ConnectionCallbacks m_callbacks;
   private final OnConnectionFailedListener m_failedListener;

   public interface ConnectionCallbacks
   {
      void onConnected(Bundle connectionHint);
      void onConnectionSuspended(int cause);
   }

   public interface OnConnectionFailedListener
   {
      void onConnectionFailed(ConnectionResult result);
   }

   private GoogleApiClient(Builder builder)
   {
      m_context = builder.m_context;
      m_callbacks = builder.m_callbacks;
      m_failedListener = builder.m_failedListener;
   }

   public void connect()
   {
      if (connected || m_connecting)
         return;
      m_connecting = true;
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
         @Override
         public void run()
         {
            if (!m_connecting)
               return; // disconnected meanwhile
            m_connecting = false;
            if (signedIn)
            {
               connected = true;
               m_callbacks.onConnected(null);
            }
            else
               m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                                                                        new Intent(m_context, SignInActivity.class)));
         }
      });
   }

   public void disconnect()
   {
      connected = false;
      m_connecting = false;
   }

   /** Whoever plays Play services: the connection to the service is lost. */
   public void suspend(int cause)
   {
      connected = false;
      m_callbacks.onConnectionSuspended(cause);
   }

   public static class Builder
   {
      private final Context m_context;
      private ConnectionCallbacks m_callbacks;
      private OnConnectionFailedListener m_failedListener;

      public Builder(Context context)
      {
         m_context = context;
      }

      public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
      {
         m_callbacks = callbacks;
         return this;
      }

      public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
      {
         m_failedListener = listener;
         return this;
      }

      public Builder addApi(String api)
      {
         return this;
      }

      public Builder addScope(String scope)
      {
         return this;
      }

      public GoogleApiClient build()
      {
         return new GoogleApiClient(this);
      }
   }
}
