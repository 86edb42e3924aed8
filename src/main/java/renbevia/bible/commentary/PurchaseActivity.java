/*
 * Shows the ad-removal product id, whether it has been bought, and a buy button. The state lives
 * only in the isPurchased preference. The button calls BillingStandIn.purchase and sets the flag
 * when it returns true, and showStatus then rereads the flag to set the text and enable or disable
 * the button.
 */
package renbevia.bible.commentary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.BillingStandIn;

/**
 * The "remove ads" product. A paid purchase sets isPurchased, which turns the ads off.
 */
public class PurchaseActivity extends BaseActivity {

    private SharedPreferences prefs;
    private TextView status;
    private Button buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        AppUtils.INSTANCE.setupWindow(this, getWindow());
        setTitle(R.string.menu_ads);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        prefs = AppUtils.INSTANCE.getPreferences(this);
        TextView product = findViewById(R.id.product);
        product.setText(getString(R.string.product_id));
        status = findViewById(R.id.status);
        buy = findViewById(R.id.buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result leaves the flag as it was, so a purchase that did not go through
                // only refreshes the status.
                if (BillingStandIn.purchase(getString(R.string.product_id))) {
                    prefs.edit().putBoolean("isPurchased", true).apply();
                }
                showStatus();
            }
        });
        showStatus();
    }

    private void showStatus() {
        boolean purchased = prefs.getBoolean("isPurchased", false);
        status.setText(purchased ? R.string.purchase_done : R.string.purchase_not_done);
        // Once the product is bought the button stays disabled, so a second purchase cannot be
        // started from here.
        buy.setEnabled(!purchased);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
