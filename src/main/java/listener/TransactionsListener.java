/*
 * A Volley string listener that, for type 7, turns a response into a list of Operation objects and
 * passes it to notifier.onSuccess. Any other type leaves the response unread.
 */
package listener;

import app.token.OtpGenerator;
import app.token.ResultCallback;

import com.android.volley.Response.Listener;
import com.drareza.mobiletoken.model.Operation;
import com.drareza.mobiletoken.utilities.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the pending-transactions answer: the list between "([\"" and "\"])", decrypted with the
 * plain seed, one Operation per element; any other answer becomes a single "error" row.
 */
public final class TransactionsListener implements Listener<String>
{
    public final String seed;
    public final ResultCallback notifier;
    public final int type;

    public TransactionsListener(String seed, ResultCallback notifier, int type)
    {
        this.seed = seed;
        this.notifier = notifier;
        this.type = type;
    }

    @Override
    public void onResponse(String response)
    {
        switch (type)
        {
            case 7:
                String json;
                if (response.contains("AndroidCallback") || response.isEmpty())
                {
                    json = "[]";
                    int start = response.indexOf("([\"") + 3;
                    int end = response.indexOf("\"])");
                    // When ([" is absent, indexOf gives -1 and start becomes 2, which start > 2
                    // excludes. Missing or misordered markers leave json as []. For example,
                    // AndroidCallback(["xyz"]) gives start 18 and end 21, so xyz is decrypted.
                    if (start > 2 && start < end)
                    {
                        json = OtpGenerator.decryptSeed(response.substring(start, end), seed);
                    }
                }
                else
                {
                    // The raw response is quoted as a JSON string, so quotes or backslashes in it
                    // cannot break the array.
                    json = "[{\"title\":\"error\",\"description\":" + JSONObject.quote(response) + "}]";
                }

                ArrayList<Operation> operations = new ArrayList<>();
                // When JsonUtils.array gives null the list stays empty, yet notifier.onSuccess is
                // still called.
                JSONArray array = JsonUtils.array(json);
                if (array != null)
                {
                    for (int i = 0; i < array.length(); i++)
                    {
                        operations.add(new Operation(JsonUtils.getObject(array, i)));
                    }
                }
                notifier.onSuccess(operations);
                break;
        }
    }
}
