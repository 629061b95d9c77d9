/*
 * Reloads only the public test list from its own stored procedure, stores it in Data with a
 * matching list of preview streams, then asks the fragment's billing client for prices of those
 * tests. The price maps in Data are replaced as a whole when the asynchronous response arrives,
 * which may be after onPostExecute has already told the fragment the update is finished. A lost
 * connection is handled by reconnecting and rerunning with the saved arguments.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class LoadPublicTest extends AsyncTask<String, Void, Void> {

    private FragmentPublicTopics fragmentPublicTopics;
    Activity activity;
    ProgressDialog progressDialog;
    /**
     * Keeps the task arguments so the reconnect path can rerun doInBackground with the same input.
     */
    String[] commandsTmp;

    public LoadPublicTest(Activity activity, FragmentPublicTopics fragmentPublicTopics) {
        this.activity = activity;
        this.fragmentPublicTopics = fragmentPublicTopics;
    }

    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.dialog_loading_data));
        progressDialog.setMessage(activity.getString(R.string.dialog_wait));
        progressDialog.setIcon(R.drawable.download);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
        commandsTmp = strings;
        try {
            // Unlike the main loader there is no null check, so Data.connection and Data.statement
            // must already exist; if they are null, the exception goes to the generic catch and
            // nothing is loaded.
            if (Data.connection.isClosed() || Data.statement.isClosed()) {
                Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                Data.statement = Data.connection.createStatement();
            }

            Statement statement = Data.statement;
            Data.CONNECTION_FAILED = false;

            LinkedList<TreeMap<String, String>> taskList = new LinkedList<TreeMap<String, String>>();
            LinkedList<InputStream> images = new LinkedList<InputStream>();
            TreeMap<String, String> taskTitle;

            Blob blob;
            ResultSet resultSet;

            // Parameter order here is language first, then user id.
            CallableStatement query2 = Data.connection.prepareCall("{CALL getPublicTopicTests(?, ?)}");
            query2.setString(1, String.valueOf(Data.publicTestLanguage));
            query2.setString(2, String.valueOf(Data.userId));
            // A single result set whose columns match the public test rows of the main loader.
            resultSet = query2.executeQuery();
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
            // Both lists grow by one per row, keeping image index i paired with test i.
            Data.publicTestImages =  images;
            Data.publicTopicTestsList = taskList;

            List<QueryProductDetailsParams.Product> productList = new LinkedList<QueryProductDetailsParams.Product>();
            // The maps are filled privately and swapped in whole, so tests the store no longer
            // returns lose their price, unlike the merging done by the main loader.
            HashMap<String, String> temp = new HashMap<String, String>();
            HashMap<String, ProductDetails> temp2 = new HashMap<String, ProductDetails>();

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

            // Uses the fragment's billing client and starts no connection here; the query is
            // asynchronous and this method returns before the response.
            fragmentPublicTopics.billingClient.queryProductDetailsAsync( queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            for (ProductDetails item : list) {
                                temp.put(
                                        item.getProductId(),
                                        item.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                temp2.put(
                                        item.getProductId(),
                                        item);
                            }
                            // Assigned on the billing callback, which can happen after
                            // onPostExecute has already run.
                            Data.testWithPrice = temp;
                            Data.testWithPriceProductDetails = temp2;
                        }
                    }
            );
        } catch (CommunicationsException e) {
            // Opens a new connection and statement, then reruns with the saved arguments; if
            // reconnecting throws, CONNECTION_FAILED is set and the method returns null.
            try {
                Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                Data.statement = Data.connection.createStatement();

                return doInBackground(commandsTmp);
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

    @Override
    protected void onPostExecute(Void aVoid) {
        fragmentPublicTopics.finishUpdateTask();
        progressDialog.dismiss();
    }
}
