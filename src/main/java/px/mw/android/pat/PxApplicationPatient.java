/*
 * Configures the patient build of the application. It names the launcher and logout screens, and
 * in onInitComplete it installs patient-specific implementations into the shared static holders
 * and registers payment providers. Payment providers are looked up by class name, so a build that
 * lacks a provider's class still starts. In coder mode a test provider is added. Items 4 and 15
 * are hidden, and the low-storage check does nothing.
 */
package px.mw.android.pat;

import android.app.Activity;

import px.mw.android.PxApplication;
import px.mw.android.pat.screen.DrawerItemFactory;
import px.mw.android.pat.screen.PxSPatLauncherActivity;
import px.mw.android.pat.screen.PxSPatLogoutActivity;
import px.mw.android.pat.screen.arch.PxAppPatNavigator;
import px.mw.android.screen.BaseActivity;

import app.clinical.ActionHandler;
import app.clinical.AppFacade;
import app.clinical.AppNavigator;
import app.clinical.AppState;
import app.clinical.Drug;
import app.clinical.FingerprintAuth;
import app.clinical.FingerprintAuth2;
import app.clinical.FitnessImporter;
import app.clinical.FitnessPoller;
import app.clinical.LogonManager2;
import app.clinical.Logger;
import app.clinical.Dialogs;
import app.clinical.Organisation;
import app.clinical.PaymentHelper;
import app.clinical.PaymentProvider;
import app.clinical.ResultCodeRegistry;
import app.clinical.ScreenRouter;
import app.clinical.SmartList;
import app.clinical.XmlTag;

public class PxApplicationPatient extends PxApplication 
{
    @Override
    protected Class<? extends BaseActivity> getMainActivityClass()
    {
    	return PxSPatLauncherActivity.class;
    }
    
    @Override
    public Class<? extends Activity> getLogoutActivityClass()
    {
    	return PxSPatLogoutActivity.class;
    }

    @Override
    public void onInitComplete()
    {
        // Each call replaces a process-wide instance, so later code that reads these holders gets
        // the patient versions, such as PatientAppDelegate for login callbacks.
        ResultCodeRegistry.setInstance(new DrawerItemFactory());
        LogonManager2.setCardDriver(new PatientAppDelegate());
        Logger.log("Registering navigation delegate");
        AppFacade.setController(new AppNavigator());
        ScreenRouter.setNavigator(new PxAppPatNavigator());
        FitnessPoller.setInstance(new FitnessImporter());
        FingerprintAuth2.setInstance(new FingerprintAuth());
        registerScreenOffReceiver();
        registerPaymentProviders();
    }

    @Override
    protected void registerSyncHandler()
    {
        // The patient app works with one record: AppState.isPatientApp() reads this before
        // SessionManager.init picks the patient logon handler.
        AppState.getDeviceSettings().setCount( 1 );
        // Drug permission checks are routed through an ActionHandler.
        Drug.setPermissionChecker( new ActionHandler() );
    }

    @Override
    protected void checkLowStorage()
    {
        // no-op
    }

    @Override
    public boolean isItemVisible(int index)
    {
        // Returns false only for indexes 4 and 15. Any other index, for example 3, 16 or a
        // negative value, is visible.
        return (index != 4) && (index != 15);
    }
    
    /**
     * Providers are tried in a fixed order, WeChat then Alipay then the coder-mode stub, and the
     * resulting list replaces whatever PaymentHelper held before.
     */
    public void registerPaymentProviders() {
    	SmartList<PaymentProvider> al = new SmartList<>();
    	String wechat = "app.clinical.WeChatPayment";
    	String alipay = "px.mw.android.alipay.PxPaymentProviderAlipayAndroid";
    	
    	try {
    	    // Class.forName throws ClassNotFoundException when the provider is not packaged in
    	    // this build, and that case is logged as expected. Any other failure, such as a class
    	    // that cannot be instantiated or is not a PaymentProvider, falls to the Throwable
    	    // branch and is logged with its stack trace. Either way, registration goes on to the
    	    // next provider.
    	    Class wechatCls = Class.forName(wechat);
    	    al.addNonNull((PaymentProvider)(wechatCls.newInstance()));
        } catch (ClassNotFoundException e) {
    		Logger.log("Could not find WeChat payment provider class. This is expected if we don't have WeChat enabled in this country.");
        } catch (Throwable thr) {
            Logger.log("Failed to create WeChat payment class");
            Logger.logWarning(Logger.stackTraceString(thr));
        }
    	
    	try {
    		Class alipayCls = Class.forName(alipay);
    		al.addNonNull((PaymentProvider)(alipayCls.newInstance()));
        } catch (ClassNotFoundException e) {
    		Logger.log("Could not find Alipay payment provider class. This is expected if we don't have Alipay enabled in this country.");
        } catch (Throwable thr) {
            Logger.log("Failed to create alipay payment class");
            Logger.logWarning(Logger.stackTraceString(thr));
        }
    	
		// In coder mode, a stub with id 1 that accepts every organisation and always reports
		// success is appended after any real providers. This lets the payment flow be exercised
		// without a real provider.
		if (AppState.isCoderMode()) {
			PaymentProvider paymentProvider = new PaymentProvider() {
				@Override
				public String getName() {
					return "Testing payment provider";
				}
				
				@Override
				public String getLogo() {
					return "";
				}
				
				@Override
				public long getPaymentProviderId() {
					return 1L;
				}
				
				@Override
				public boolean enabledForOrganisation(Organisation org) {
					return true;
				}
				
				@Override
				public void handleResponse(XmlTag response) {
					// Shows and logs a marker so a tester can see that a response reached this
					// provider.
					Dialogs.showLegacyDefaultKeyed("Made it to the handle response method on my testing payment provider");
					Logger.logWarning("Made it to the handle response method on my testing payment provider");
				}
				
				@Override
				public boolean getSuccess(XmlTag response) {
					return true;
				}
			};
			al.add(paymentProvider);
		}
    	// The list can be empty when neither class is present and coder mode is off, and it is
    	// still passed on.
    	PaymentHelper.setProviders(al);
    }
}
