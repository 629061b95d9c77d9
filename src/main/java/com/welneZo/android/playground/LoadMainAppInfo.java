/*
 * Loads the main screen's data on a background thread while a progress dialog that cannot be
 * cancelled is shown, then asks the billing library for store prices of the public tests.
 * doInBackground reuses or reopens the shared connection in Data and makes one stored-procedure
 * call. It reads seven result sets in a fixed order and stores most of them in static Data fields,
 * each as a list of string maps plus a matching list of image streams. The price query runs
 * asynchronously after the database part. onPostExecute dismisses the dialog and calls the
 * IStartActivity callback with an empty string.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Takes String arguments, reports no progress and returns no value; all loaded data is handed over
 * through static fields of Data.
 */
public class LoadMainAppInfo extends AsyncTask<String, Void, Void> {

    /**
     * Used for the dialog, for resource strings and as the context for the BillingClient builder.
     */
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * Invoked once from onPostExecute to move on after loading.
     */
    IStartActivity startActivity;

    public LoadMainAppInfo(Activity activity, IStartActivity startActivity) {
        this.activity = activity;
        this.startActivity = startActivity;
    }

    /**
     * Runs on the UI thread before doInBackground; because the dialog is not cancelable, it stays
     * up until onPostExecute dismisses it.
     */
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.dialog_loading_data));
        progressDialog.setMessage(activity.getString(R.string.dialog_wait));
        progressDialog.setIcon(R.drawable.download);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected Void doInBackground(String... request) {
        try {

            // Opens a new connection when there is none or the old one was closed, and always
            // replaces the connection and statement together so the statement belongs to the
            // current connection.
            if (Data.connection == null || Data.statement == null || Data.connection.isClosed() || Data.statement.isClosed()) {
                Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                Data.statement = Data.connection.createStatement();
            }
            Statement statement = Data.statement;
            // Cleared at the start of every run; it is set back to true only when reconnecting
            // fails in the CommunicationsException handler.
            Data.CONNECTION_FAILED = false;

            LinkedList<TreeMap<String, String>> taskList = new LinkedList<TreeMap<String, String>>();
            LinkedList<InputStream> images = new LinkedList<InputStream>();
            TreeMap<String, String> taskTitle;

            int i;
            Blob blob;
            ResultSet resultSet;

            for (i = 1; i < request.length; i++) {
                if (request[i] != null)
                    request[i] = request[i].replaceAll("'", "''");
            }

            long start = System.currentTimeMillis();

            // The procedure gets the user id and the public test language, both as strings, and
            // execute() leaves several result sets to walk through; statement is pointed at this
            // call so getResultSet and getMoreResults below read from it and not from
            // Data.statement.
            CallableStatement callStatement = Data.connection.prepareCall("{CALL getMainAppInfo_v2(?, ?)}");
            callStatement.setString(1, String.valueOf(Data.userId));
            callStatement.setString(2, String.valueOf(Data.publicTestLanguage));
            callStatement.execute();
            statement = callStatement;

            // First result set: rows with id and name, plus a preview blob.
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                taskTitle = new TreeMap<String, String>();

                taskTitle.put("id", resultSet.getString("id"));
                taskTitle.put("name", resultSet.getString("name"));
                blob = resultSet.getBlob("preview");
                // JDBC blob positions start at 1, so this streams the whole blob; images stays
                // index-aligned with taskList, which adapters rely on. A null blob throws here,
                // and the generic catch then leaves every later Data field unchanged.
                images.add(blob.getBinaryStream(1, blob.length()));

                taskList.add(taskTitle);
            }
            // New lists are assigned rather than the old ones being cleared, so anything still
            // holding the previous lists keeps their old contents.
            Data.lessonsList = taskList;
            Data.testImages = images;


            taskList = new LinkedList<TreeMap<String, String>>();
            images = new LinkedList<InputStream>();
            // Moves to the next result set, which by JDBC default also closes the current
            // ResultSet; each block must be read in the same order the procedure returns its sets.
            statement.getMoreResults();
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                taskTitle = new TreeMap<String, String>();

                taskTitle.put("id", resultSet.getString("id"));
                taskTitle.put("lesson", resultSet.getString("lesson"));
                taskTitle.put("user", resultSet.getString("user"));
                taskTitle.put("studentId", resultSet.getString("studentId"));
                taskTitle.put("topic",resultSet.getString("topic"));
                taskTitle.put("count_all",resultSet.getString("count_all"));
                taskTitle.put("count_correct",resultSet.getString("count_correct"));
                // Drops the last two characters of the stored text, e.g. "12:30:45.0" becomes
                // "12:30:45"; a null column becomes an empty string, and text shorter than two
                // characters would throw and end the load in the generic catch.
                taskTitle.put("dt_begin",
                        resultSet.getString("dt_begin") == null ? "" : resultSet.getString("dt_begin").substring(0, resultSet.getString("dt_begin").length() - 2));
                taskTitle.put("dt_end",
                        resultSet.getString("dt_end") == null ? "" : resultSet.getString("dt_end").substring(0, resultSet.getString("dt_end").length() - 2));

                blob = resultSet.getBlob("image");
                images.add(blob.getBinaryStream(1, blob.length()));
                taskTitle.put("status", resultSet.getString("status"));

                taskList.add(taskTitle);
            }
            Data.resultList = taskList;
            Data.testResultAvatar = images;

            taskList = new LinkedList<TreeMap<String, String>>();
            images = new LinkedList<InputStream>();
            statement.getMoreResults();
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                taskTitle = new TreeMap<String, String>();

                taskTitle.put("id", resultSet.getString("id"));
                taskTitle.put("name", resultSet.getString("name"));
                taskTitle.put("teacher", resultSet.getString("teacher"));
                taskTitle.put("topic", resultSet.getString("topic"));
                blob = resultSet.getBlob("image");
                images.add(blob.getBinaryStream(1, blob.length()));
                taskTitle.put("status", resultSet.getString("status"));
                // Maps the numeric mode to a constant: 1 gives the exam mode, 2 gives the training
                // mode, and any other value, including SQL NULL read as 0, gives an empty string.
                switch (resultSet.getInt("mode")) {
                    case 1:
                        taskTitle.put("mode", Constants.TEST_MODE_EXAM);
                        break;
                    case 2:
                        taskTitle.put("mode", Constants.TEST_MODE_TRAINING);
                        break;
                    default:
                        taskTitle.put("mode", "");
                }

                taskList.add(taskTitle);
            }
            Data.AvailableTestsList = taskList;
            Data.availableTestImages = images;

            // Fourth result set: this user's completed tests with scores and trimmed begin and end
            // times, used by the completed-tests adapter.
            taskList = new LinkedList<TreeMap<String, String>>();
            images = new LinkedList<InputStream>();
            statement.getMoreResults();
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                taskTitle = new TreeMap<String, String>();
                taskTitle.put("id", resultSet.getString("id"));
                taskTitle.put("name", resultSet.getString("name"));
                taskTitle.put("teacher", resultSet.getString("teacher"));
                taskTitle.put("topic", resultSet.getString("topic"));
                taskTitle.put("count_correct", resultSet.getString("count_correct"));
                taskTitle.put("count_all", resultSet.getString("count_all"));
                taskTitle.put("dt_begin",
                        resultSet.getString("dt_begin") == null ? "" : resultSet.getString("dt_begin").substring(0, resultSet.getString("dt_begin").length() - 2));
                taskTitle.put("dt_end",
                        resultSet.getString("dt_end") == null ? "" : resultSet.getString("dt_end").substring(0, resultSet.getString("dt_end").length() - 2));
                blob = resultSet.getBlob("image");
                images.add(blob.getBinaryStream(1, blob.length()));
                taskList.add(taskTitle);
            }
            Data.myCompletedTestsList = taskList;
            Data.myCompletedTestImages = images;

            // Fifth result set: friend rows; the stream is added after the map, but both lists
            // still grow by one per row, so indexes stay aligned.
            taskList = new LinkedList<TreeMap<String, String>>();
            images = new LinkedList<InputStream>();
            statement.getMoreResults();
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                taskTitle = new TreeMap<String, String>();

                taskTitle.put("id", resultSet.getString("id"));
                taskTitle.put("friendId",resultSet.getString("friendId"));
                taskTitle.put("name", resultSet.getString("name"));
                taskTitle.put("inviter", resultSet.getString("inviter"));
                taskTitle.put("status", resultSet.getString("status"));
                taskTitle.put("email", resultSet.getString("email"));

                blob = resultSet.getBlob("image");
                taskList.add(taskTitle);
                images.add(blob.getBinaryStream(1, blob.length()));
            }
            Data.friendsList = taskList;
            Data.friendsImages = images;

            LinkedList<TreeMap<String, String>> topicList = new LinkedList<TreeMap<String, String>>();
            TreeMap<String, String> topic;
            statement.getMoreResults();
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                topic = new TreeMap<String, String>();
                topic.put("id", resultSet.getString("id"));
                topic.put("name", resultSet.getString("name"));
                topicList.add(topic);
            }

            images = new LinkedList<InputStream>();
            taskList = new LinkedList<TreeMap<String, String>>();
            // Seventh result set: public tests with rating and purchase columns; their ids are
            // also used as store product ids below.
            statement.getMoreResults();
            resultSet = statement.getResultSet();
            while (resultSet.next()) {
                taskTitle = new TreeMap<String, String>();
                taskTitle.put("id", resultSet.getString("id"));
                taskTitle.put("name", resultSet.getString("name"));
                taskTitle.put("rating", resultSet.getString("rating"));
                taskTitle.put("public_topic_id", resultSet.getString("public_topic_id"));
                taskTitle.put("my_grade", resultSet.getString("my_grade"));
                taskTitle.put("rating_count", resultSet.getString("rating_count"));
                taskTitle.put("bought", resultSet.getString("bought"));
                taskTitle.put("task_count", resultSet.getString("task_count"));
                blob = resultSet.getBlob("preview");
                images.add(blob.getBinaryStream(1, blob.length()));
                taskList.add(taskTitle);
            }
            Data.publicTestImages =  images;
            Data.publicTopicTestsList = taskList;
            // Closed only after every result set has been read, because closing the call also
            // closes its open result set.
            callStatement.close();

            // A new client is built on every run, and its purchase listener does nothing, so
            // purchase updates reported to this client are ignored.
            BillingClient billingClient = BillingClient
                    .newBuilder(activity)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

                        }
                    }).enablePendingPurchases()
                    .build();
            List<QueryProductDetailsParams.Product> productList = new LinkedList<QueryProductDetailsParams.Product>();

            // Each public test id becomes one in-app product id, so three tests lead to a query
            // for three products.
            for (TreeMap<String, String> item: Data.publicTopicTestsList) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(item.get("id"))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            // startConnection returns at once and the callback runs later, possibly after
            // doInBackground has returned and onPostExecute has started the next screen, so the
            // price maps may still be filling at that point.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Prices are queried only after a successful setup; any other response code
                    // leaves the price maps as they were.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        System.out.println("onBillingSetupFinished");
                        billingClient.queryProductDetailsAsync( queryProductDetailsParams, new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                    // Entries are put into the existing Data maps keyed by product
                                    // id, so earlier entries are overwritten or kept. Products the
                                    // store does not return get no price entry.
                                    for (ProductDetails item : list) {
                                        Data.testWithPrice.put(
                                                item.getProductId(),
                                                item.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                        Data.testWithPriceProductDetails.put(
                                                item.getProductId(),
                                                item);
                                        System.out.println(item.getProductId() + " " + item.getTitle() + " " + item.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                    }
                                }
                            }
                        );
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    System.out.println("onBillingServiceDisconnected");
                }
            });

            // The measured time covers the database reads and client setup but not the
            // asynchronous price response.
            System.out.println("all exec time = " + (System.currentTimeMillis() - start));
            return null;
        } catch (CommunicationsException e) {
            try {
                Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                Data.statement = Data.connection.createStatement();
                return doInBackground(request);
            } catch (SQLException s) {
                s.printStackTrace();
                Data.CONNECTION_FAILED = true;
                e.printStackTrace();
                Data.CONNECTION_FAILED = true;
            }
            return null;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * doInBackground returns normally on every path, so this runs even after a failed load; the
     * dialog is dismissed and the callback is started regardless.
     */
    protected void onPostExecute(Void v) {
        progressDialog.dismiss();
        startActivity.start("");
    }
}
