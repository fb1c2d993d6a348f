package br.com.elnoza.integrador.nfc;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Util;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

/**
 * Answers PPSE and AID selects; on an AID select it sends the default withdrawal account.
 */
public class HceService extends HostApduService {
   private static final String TAG = "HceService";
   DatabaseHelper dh;

   @Override
   public void onCreate() {
       super.onCreate();
	   // dh is set here, before any APDU is processed, since a bound service may never
	   // receive onStartCommand.
	   dh = new DatabaseHelper(getApplicationContext());
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       return 0;
   }

   // Method is called if we deactivate this service
   @Override
   public void onDeactivated(int reason) {
       Log.i(TAG, "onDeactivated() Fired! Reason: " + reason);
   }

   @Override
   public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
       byte [] result = null;
       if(Util.isEqual(Constants.PPSE_SELECT, apdu) ){
           Log.d(TAG, " PPSE_SELECT: " + Util.bytesToHex(apdu));
           result = Constants.PPSE_SELECT_RESP;
           
       } else if (Util.isEqual(Constants.AID_SELECT, apdu)) {
           // Fixed 16-byte frame: 3 header bytes, up to 11 body bytes and 2 status bytes (3 + 11 +
           // 2 = 16).
           result = new byte[16];
           Log.d(TAG, " AID_SELECT: " + Util.bytesToHex(apdu));
           try {
               // Create a DAO object to allow access to withdrawals table
               WithDrawalDAO withDrawalDAO = new WithDrawalDAO(dh.getConnectionSource());

               // Create a statement to retrieve the default withdrawal
               QueryBuilder<Withdrawal, Long> qb = withDrawalDAO.queryBuilder();
               Where<Withdrawal, Long> where = qb.where();

               where.eq("isDefault", true);
               PreparedQuery<Withdrawal> prepare = qb.prepare();
               Withdrawal conta = null;
               conta = withDrawalDAO.queryForFirst(prepare);

               // With no default account, the reply is 16 zero bytes.
               if (conta != null) {
                   Log.d(TAG, "Conta: " + conta);
                   // static header msg
                   result[0] = (byte) 0xDF;
                   result[1] = (byte) 0x01;
                   result[2] = (byte) 0x0B;

                   // A packed ID longer than 11 chars overruns the array, and the catch returns
                   // null. Shorter IDs leave zero bytes after the status word.
                   char[] contaID = Util.packChar(conta.getFormattedDefault());

                   // body msg
                   for (int i = 0; i < contaID.length; i++) {
                       result[i + 3] = (byte) contaID[i];
                   }

                   int end = 3 + contaID.length;
                   // end msg
                   result[end + 0] = (byte) 0x90;
                   result[end + 1] = (byte) 0x00;

                   Log.d(TAG, "Payload Size: " + result.length);
               }

           } catch (Exception e) {
               result = null;
               Log.e(TAG, e.getMessage(), e);
           }

       }
       // Null for any other APDU or on failure.
       return result;

   }

}
