/*
 * When the messaging token is refreshed, loads the stored accounts and builds a set of objects for
 * each account that has a user id. For each one it assembles a Gson instance with a Date adapter,
 * fills a builder object with it and defaults, and passes the builder's fields to an x5.x_2
 * constructor. It then creates a dynamic proxy for the ApiService interface and hands it to
 * androidx.activity.c_2.g. The new token itself is only logged. A storage failure is logged and
 * leaves the account list empty, so nothing is built.
 */
package com.drareza.mobiletoken.services;

import android.util.Log;

import api.ApiService;
import api.DateAdapter;

import b3.c_2;

import c3.b0_2;
import c3.u_2;
import c3.w_2;
import c3.x_2;
import c3.y_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.drareza.mobiletoken.model.Account;

import app.collect.g_2;

import errors.StorageException;

import f2.n_2;

import f3.s_2;
import f3.v_2;

import gson.Gson;
import gson.TypeAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import reflect.TypeToken;

import sql.SqlTypesSupport;

import storage.AccountStorage;

import x5.b_2;
import x5.k_2;
import x5.t_2;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService
{
    @Override
    public final void onNewToken(String newToken)
    {
        Log.d("MyFirebaseIIDService", "Refreshed token: " + newToken);

        // Starts empty so that a StorageException from getAccounts skips the loop instead of
        // leaving a null list.
        ArrayList<Account> accounts = new ArrayList<>();
        try {
            if (false) {
                throw (StorageException) null;
            }
            accounts = AccountStorage.getAccounts();
        } catch (StorageException e) {
            Log.e(this.getPackageName(), e.getMessage());
        }

        for (Account account : accounts)
        {
            // Accounts without a user id are skipped. Each remaining account builds all of its own
            // instances, and nothing is carried between iterations.
            if (account.getUserId() != null)
            {
                account.getUserId();
                String app_Name = getApplicationContext().getPackageName();

                g_2 naming_policy = g_2.h;
                u_2 version_type = w_2.DEFAULT;
                c3.a_2 name_type = c3.g_2.IDENTITY;
                Map create_map = new HashMap();
                List create_list = new ArrayList();
                List create_list2 = new ArrayList();
                x_2 double_type = b0_2.DOUBLE;
                y_2 number_policy = b0_2.LAZILY_PARSED_NUMBER;
                DateAdapter adapt__db = new DateAdapter();

                // The Date adapter is registered under a Date type token, together with a flag
                // that says whether the token's type is exactly its raw class.
                TypeToken ty = new TypeToken(Date.class);
                boolean match_type     = ty.type == ty.rawType;
                    create_list.add(new s_2(adapt__db, ty, match_type));

                // The cast to Object lets this instanceof compile whatever DateAdapter's declared
                // type is. When the adapter is a TypeAdapter, it is registered a second time,
                // wrapped with a fresh Date token.
                if ((Object) adapt__db instanceof TypeAdapter)
                {
                    TypeToken inner_type = new TypeToken(Date.class);
                    TypeAdapter TYPE_FACTORY = (TypeAdapter) (Object) adapt__db;
                    // reading the field makes sure the adapter factories class is initialized
                    v_2 adapters_init = f3.y_2.a;
                    create_list.add(new v_2(inner_type, TYPE_FACTORY, 2));

                }
                // Capacity covers both lists plus 3 extra slots. With two registrations and an
                // empty second list, that is 2 + 0 + 3 = 5.
                int list_size = create_list.size();
                int whole_size = list_size + create_list2.size() + 3;
                List listTmp = new ArrayList(whole_size);
                listTmp.addAll(create_list);
                // Reversing puts the last registration first. The reversed second list is appended
                // after it, and the Gson constructor receives the entries in this order.
                Collections.reverse(listTmp);
                List dup_container = new ArrayList(create_list2);
                Collections.reverse(dup_container);
                listTmp.addAll(dup_container);

                // reading the flag makes sure the SQL type support class is initialized
                boolean stub = SqlTypesSupport.SUPPORTS_SQL_TYPES;


                // Builds the Gson instance from the values gathered above and the ordered
                // registration list.
                Gson sdk_end = new Gson
                        (naming_policy, name_type, create_map, true, version_type,
                                listTmp, double_type, number_policy);
                p4.s_2 repro = new p4.s_2();

                x5.t_2 demo = new t_2();
                c_2 sample_service = new c_2(repro);
                // Fields a, b, f and i are set explicitly. The blocks below fill c, d, g, h and e
                // only while they are still null.
                demo.b = new b_2(demo, sample_service, 5);
                demo.f = new e3.e_2(sdk_end);
                demo.a = new b_2();
                demo.i = 5;

                // Each default below branches on x5.g_2.a.c. A value of 0 selects the first
                // implementation, and any other value selects the alternative.
                if (demo.c == null) {
                    x5.e_2 sdk_type = x5.g_2.a;
                    switch (sdk_type.c)
                    {
                        case 0:
                            demo.c =
                                    Executors.newCachedThreadPool(new v2.c_2(sdk_type, 1));
                            break;
                        default:
                            demo.c =
                                    Executors.newCachedThreadPool(new v2.c_2(sdk_type, 2));
                            break;
                    }
                }

                if (demo.d == null) {
                    x5.e_2 pipe_builder = x5.g_2.a;
                    Executor potential_demo;
                    switch (pipe_builder.c)
                    {
                        case 0:
                            potential_demo = new n_2(1);
                            break;
                        default:
                            potential_demo = new m.a_2(3);
                            break;
                    }
                    demo.d = potential_demo;
                }

                if (demo.g == null) {
                    demo.g = x5.c_2.d;
                }

                if (demo.h == null) {
                    x5.e_2 errorHandler = x5.g_2.a;
                    c_2 test_sdk;
                    switch (errorHandler.c)
                    {
                        case 0:
                            test_sdk = new c_2(25, "Retrofit");
                            break;
                        default:
                            test_sdk = new c_2(24, errorHandler);
                            break;
                    }
                    demo.h = test_sdk;
                }

                if (demo.e == null) {
                    demo.e = k_2.e;
                }


                // read the configured builder fields
                b_2 endpoint = demo.a;
                z5.a_2 client_provider = demo.b;
                ExecutorService callback_executor = demo.c;
                Executor resume_successful = demo.d;
                s2.e_2 retrofit_on_error = demo.e;
                e3.e_2 dummy_called = demo.f;
                s2.e_2 future_deobfuscator_context = demo.g;
                c_2 retrofit = demo.h;
                int server_event = demo.i;

                // Every builder field is read into a local and passed, in this order, to the
                // x5.x_2 constructor.
                x5.x_2 error_bar =  new x5.x_2(endpoint, client_provider, callback_executor, resume_successful,
                                              retrofit_on_error,dummy_called,future_deobfuscator_context,
                                              retrofit,server_event);

                // ApiService must be an interface that extends no other interface. Otherwise an
                // IllegalArgumentException ends onNewToken and skips all remaining accounts.
                Class subclass_exception = ApiService.class;
                boolean is_type = subclass_exception.isInterface();
                    if (!is_type)
                        throw new IllegalArgumentException("Only interface endpoint definitions are supported.");

                    if (subclass_exception.getInterfaces().length > 0)
                        throw new IllegalArgumentException("Interface definitions must not extend other interfaces.");


                Class[] all_types = new Class[]{subclass_exception};
                ClassLoader loader = subclass_exception.getClassLoader();

                // error_bar.a is keyed by interface class. Access is synchronized on the map, and
                // the per-interface LinkedHashMap is created on the first lookup and reused after
                // that.
                Map entries;
                synchronized (error_bar.a) {
                    entries = (Map) error_bar.a.get(subclass_exception);
                    if (entries == null) {
                        entries = new LinkedHashMap();
                        error_bar.a.put(subclass_exception, entries);
                    }
                }

                // The proxy implements only ApiService and is defined in ApiService's class
                // loader. Every call on it goes to the x5.w_2 handler, which holds error_bar and
                // the per-interface map.
                androidx.activity.c_2.g(Proxy.newProxyInstance(loader, all_types, new x5.w_2(error_bar, entries)));
            }
        }
    }
}
