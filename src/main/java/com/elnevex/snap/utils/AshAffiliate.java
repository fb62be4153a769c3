package com.elnevex.snap.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AshAffiliate {
	/**
	 * Returns the literal text "null", not a null reference, when the marker file is absent.
	 */
	public static String getAshAffiliateID(String sInputAffId) throws IOException {
		//the id is only valid if a matching marker file exists in the system partition
		File ashAffFile = new File(Environment.getRootDirectory(), "etc/AshAff_" + sInputAffId);
		if(ashAffFile.exists()){
            return sInputAffId;
		}
		return "null";
	}
}
