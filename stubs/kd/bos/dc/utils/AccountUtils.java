// Stand-in for the platform's account lookup: the environment has the one account of the host runner.
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.host.Platform;

public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return Collections.singletonList(new Account(Platform.TENANT, Platform.ACCOUNT));
    }
}
