/*
 * Declares the calls to the game console server: login and registration by classic or network
 * identifier, linking billing and network identities, loading purchase plans and EULA texts,
 * purchasing, unregistering and fetching the log upload URL.
 */
package norrolio.gameconsole.services;

import java.util.List;

import norrolio.gameconsole.core.models.AccountBillingDetails;
import norrolio.gameconsole.core.models.AccountOperationResult;
import norrolio.gameconsole.core.models.BillingState;
import norrolio.gameconsole.core.models.ClassicUserIdentifier;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.LoginRes;
import norrolio.gameconsole.core.models.NetworkUserIdentifier;
import norrolio.gameconsole.core.models.PurchasePlan;

public interface IGameConsoleServer
{

	/**
	 * Login is overloaded on the identifier type, so the static type of the argument picks the
	 * call.
	 */
	LoginRes Login(ClassicUserIdentifier userIdentifier);
	LoginRes Login(NetworkUserIdentifier userIdentifier);
	AccountOperationResult Register( NetworkUserIdentifier identifier);
	AccountOperationResult AssociateBillingIdentity( AccountBillingDetails details );
	AccountOperationResult AssociateNetworkIdentity( NetworkUserIdentifier identifier);
	List<PurchasePlan> getPurchasePlans(long securedNetworkId, LocaleInfo locale);
	boolean isInPlan(long userId, PurchasePlan.PlanTypes planType);
	String getLatestEULA(LocaleInfo locale, long planId);
	String getUserSignedEULA(LocaleInfo locale, long userId, long planId);
	/**
	 * The result is a BillingState, whose State code separates outcomes such as COMPLETED or
	 * USER_ALREADY_PAID.
	 */
	BillingState Purchase(long numOfMonths, long planId);
	/**
	 * get the url where we may upload our logs
	 * @return the log upload url
	 */
	String getLogUploadUrl();
	/**
	 * complete transaction (no money involved)
	 * @param securedNetworkId
	 * @return true if the transaction was completed
	 */
	boolean completeWithoutPayment(long securedNetworkId);

	void unregister(long userId);

	
}
