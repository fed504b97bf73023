/*
 * Derives a KMIP lifecycle state from the date attributes an object carries, checked in a fixed
 * order. Destroy comes first, then compromise, a deactivation date at or before the caller's now,
 * and finally activation or initial. Only the deactivation and activation dates are compared with
 * now. Active and pre-active results go through checkPending, which can demote them to pre-active.
 * isArchived only checks whether an Archive attribute is present.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;

import java.util.Date;

public class StateHelper {
	
	/**
	 * Is this object archived?
	 * @param kobj
	 * @return
	 */
	public static boolean isArchived(KMIPObject kobj) {
		boolean archived = false;
		
		Archive archive = kobj.getArchive();
		if ( archive != null )
			archived = true;
		
		return archived;
	}
	
	/**
	 * kobj must be non-null. now is read only when a deactivation or activation date has to be
	 * compared.
	 */
	public static StateType getState(KMIPObject kobj, Date now) {
		StateType state = StateType.UNUSED;
		
		Date destroyD = null;
		Date compromiseD = null;
		Date deactivationD = null;
		Date activationD = null;
		
		Destroy destroy = kobj.getDestroy();
		if ( destroy != null ) {
			destroyD = ((AttributeDate.AttributeDateValue) (Object) destroy.getValue()).getDate();
			
			Compromise compromise = kobj.getCompromise();
			if ( compromise != null ) {
				compromiseD = ((AttributeDate.AttributeDateValue) (Object) compromise.getValue()).getDate();
				// Destroyed at or after the compromise gives DESTROYED_COMPROMISED. For example,
				// compromise at t=100 and destroy at t=150 gives DESTROYED_COMPROMISED, while
				// destroy at t=50 gives DESTROYED.
				if ( destroyD.getTime() >= compromiseD.getTime())
					state = StateType.DESTROYED_COMPROMISED;
				else
					state = StateType.DESTROYED;
			}
			else
				state = StateType.DESTROYED;
			return state;
		}
		
		// Without a destroy date, any compromise yields COMPROMISED whatever the other dates are.
		Compromise compromise = kobj.getCompromise();
		if ( compromise != null ) {
			state = StateType.COMPROMISED;
			return state;
		}
		
		Deactivation deactivation = kobj.getDeactivation();
		if ( deactivation != null ) {
			deactivationD = ((AttributeDate.AttributeDateValue) (Object) deactivation.getValue()).getDate();
			
			// A deactivation date in the future does not decide the state, so evaluation falls
			// through to activation.
			if ( deactivationD.getTime() <= now.getTime() ) {
				state = StateType.DEACTIVATED;
				return state;
			}
		}
		
		Activation activation = kobj.getActivation();
		// Without activation, an Initial date means PRE_ACTIVE; with neither, the state stays
		// UNUSED.
		if ( activation == null ) {
			Initial initial = kobj.getInitial();
			if ( initial != null ) {
				state = StateType.PRE_ACTIVE;
				return checkPending( kobj, state );
			}

			else
				return state;
		} else {
			activationD = ((AttributeDate.AttributeDateValue) (Object) activation.getValue()).getDate();
			
			// An activation date at or before now gives ACTIVE; a later one gives PRE_ACTIVE.
			if ( activationD.getTime() <= now.getTime()) {
				state = StateType.ACTIVE;
				return checkPending( kobj, state );
			}
			else {
				state = StateType.PRE_ACTIVE;
				return checkPending( kobj, state );
			}
		}
	}
	
	/*
	 * KLMCertificate and KLMKey objects carry a 'pending' value.  When it is 1, an object
	 * calculated as active or pre-active is reported as pre-active despite its dates.
	 */
	private static StateType checkPending( KMIPObject kobj, StateType calculatedState ) {
		StateType state = calculatedState;
		
		if ( calculatedState == StateType.ACTIVE || calculatedState == StateType.PRE_ACTIVE ) {
			// Objects that are neither certificates nor keys, and pending values other than 1,
			// keep the calculated state.
			if ( kobj instanceof KLMCertificate ) {
				KLMCertificate klmCert = (KLMCertificate) kobj;
				int pending = klmCert.getPending();
				if ( pending == 1 )
					return StateType.PRE_ACTIVE;
			} else if ( kobj instanceof KLMKey ) {
				KLMKey klmKey = (KLMKey) kobj;
				int pending = klmKey.getPending();
				if ( pending == 1 )
					return StateType.PRE_ACTIVE;
			}
		}
		
		return state;
	}
}
