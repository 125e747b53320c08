/*
 * Compound view that inflates the state_text_view layout into itself and shows three colored
 * indicator images plus a port/service text. update() reads the static state fields of
 * OptionsActivity and maps each one to a red, grey or green shape. updateServiceIndicator() turns
 * the ivRS image green on a good response and records that in a static flag shared by every
 * instance. Each constructor calls init(), so the child views exist before any setter or update()
 * runs.
 */
package sme.oelmann.sme_tools.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sme.oelmann.sme_tools.OptionsActivity;
import sme.oelmann.sme_tools.R;

public class StateTextView extends ConstraintLayout {
    /**
     * Static, so one value is shared by all instances; only updateServiceIndicator(true) or
     * setServiceIsAlive changes it.
     */
    private static boolean serviceIsAlive = false; //defaults to false, set to true when StateTextView.updateServiceIndicator() gets a good response
    private ImageView ivRS;
    private ImageView ivBeacon;
    private ImageView ivPOCSAG;
    private TextView tvPortService;
    private LayoutInflater layoutInflater;

    public StateTextView(Context context) {
        super(context);
        this.layoutInflater = LayoutInflater.from(context);
        init();
    }

    public StateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.layoutInflater = LayoutInflater.from(context);
        init();
    }

    public StateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.layoutInflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // Passing this with attachToRoot true adds the inflated children to this layout and
        // returns the layout itself, so the lookups below search its children.
        View view = this.layoutInflater.inflate(R.layout.state_text_view, this, true);
        this.ivRS = view.findViewById(R.id.ivRS);
        this.ivBeacon = view.findViewById(R.id.ivBeacon);
        this.ivPOCSAG = view.findViewById(R.id.ivPOCSAG);
        this.tvPortService = view.findViewById(R.id.tvPortService);
    }

    /**
     * Only changes the displayed text; no indicator or the service flag is touched.
     */
    public void setTvPortService(String portService) {
        this.tvPortService.setText(portService);
    }

    /**
     * Reads the static flag, so every instance gives the same answer.
     */
    public boolean isServiceIsAlive() {
        return serviceIsAlive;
    }

    /**
     * Writes the static field for all instances without changing the ivRS image.
     */
    public void setServiceIsAlive(boolean serviceIsAlive) {
        StateTextView.serviceIsAlive = serviceIsAlive;
    }

    /**
     * A false argument does nothing, so the icon and flag keep their earlier values and this can
     * only move the indicator to green. A later update() may still recolor ivRS from
     * OptionsActivity.portState.
     */
    public void updateServiceIndicator(boolean responceOK) {
        if(responceOK) {
            this.ivRS.setImageDrawable(getContext().getDrawable(R.drawable.shape_green));
            StateTextView.serviceIsAlive = true;
        }
    }

    public void update() {
        //ivRS
        switch (OptionsActivity.portState) {
            // portState maps -2, 0 and 2 to red, grey and green; any other value, such as 1 or -1,
            // falls to default and leaves the current image as it is.
            case -2:
                this.ivRS.setImageDrawable(getContext().getDrawable(R.drawable.shape_red));
                break;
            case 0:
                this.ivRS.setImageDrawable(getContext().getDrawable(R.drawable.shape_grey));
                break;
            case 2:
                this.ivRS.setImageDrawable(getContext().getDrawable(R.drawable.shape_green));
                break;
            default:
                break;
        }

        //ivBeacon
        switch (OptionsActivity.beaconState) {
            // Unlike portState, beaconState uses -1 and 1 for red and green; a value of 2, for
            // example, changes nothing.
            case -1:
                this.ivBeacon.setImageDrawable(getContext().getDrawable(R.drawable.shape_red));
                break;
            case 0:
                this.ivBeacon.setImageDrawable(getContext().getDrawable(R.drawable.shape_grey));
                break;
            case 1:
                this.ivBeacon.setImageDrawable(getContext().getDrawable(R.drawable.shape_green));
                break;
            default:
                break;
        }

        //ivPOCSAG
        switch (OptionsActivity.pocsagState) {
            // Same -1/0/1 mapping as the beacon indicator; unlisted values keep the last drawn
            // image.
            case -1:
                this.ivPOCSAG.setImageDrawable(getContext().getDrawable(R.drawable.shape_red));
                break;
            case 0:
                this.ivPOCSAG.setImageDrawable(getContext().getDrawable(R.drawable.shape_grey));
                break;
            case 1:
                this.ivPOCSAG.setImageDrawable(getContext().getDrawable(R.drawable.shape_green));
                break;
            default:
                break;
        }
    }
}
