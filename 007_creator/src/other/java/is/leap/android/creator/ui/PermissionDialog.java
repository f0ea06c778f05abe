/*
 * Shows a dialog with no title bar and a transparent window background; its content is a layout
 * inflated through CreatorSdk. All view lookups happen in the constructor, so the setters may be
 * called before show. Each click handler dismisses the dialog first and then forwards to the
 * caller's DialogInterface.OnClickListener with a code: 1 for the positive button, -1 for the
 * negative one and 2 for the close area. The rounded container is made visible only in show.
 */
package is.leap.android.creator.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import is.leap.android.creator.AppConfig;
import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;

public class PermissionDialog extends Dialog {

   private RoundedCornerView roundedCornerView, positiveButton;
   private FrameLayout crossLayout;
   private TextView titleView, descriptionView, negativeButton;
   private View contentView;

    public PermissionDialog(Context context) {

        super(context);
        initViews(context);
    }

    private void initViews(Context context) {

        // requestFeature must run before setContentView, which is why it comes first; calling it
        // after content is set throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // No parent is passed, so the inflated view is attached only by the setContentView call
        // below.
        contentView = CreatorSdk.getInstance().inflateLayout(R.layout.leap_dialog_permission_layout, null, false);

        roundedCornerView = contentView.findViewById(R.id.parent_rounded_corner_view);
        titleView = contentView.findViewById(R.id.title_dialog);
        descriptionView = contentView.findViewById(R.id.desc_dialog);
        crossLayout = contentView.findViewById(R.id.cross_layout);
        positiveButton = contentView.findViewById(R.id.positive_btn);
        negativeButton = contentView.findViewById(R.id.negative_btn);
        TextView buttonText = positiveButton.findViewById(R.id.positive_btn_text);

        // AppConfig.accentColor must be a string Color.parseColor accepts, such as "#RRGGBB";
        // otherwise it throws IllegalArgumentException and the constructor fails.
        positiveButton.setBackgroundColor(Color.parseColor(AppConfig.accentColor));

        setContentView(contentView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void setPositiveButton(String positiveFeedbackText, DialogInterface.OnClickListener onClickListener) {

        TextView positiveButtonText = positiveButton.findViewById(R.id.positive_btn_text);
        positiveButtonText.setText(positiveFeedbackText);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs; with a null listener,
                // the click only closes the dialog.
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(PermissionDialog.this, 1);
                }

            }
        });

    }

    public void setNegativeButton(String negativeFeedbackText, DialogInterface.OnClickListener onClickListener) {

        negativeButton.setText(negativeFeedbackText);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickListener != null) {
                    // Callers tell the source apart only by this code: -1 here, 1 from the
                    // positive button and 2 from the close area.
                    onClickListener.onClick(PermissionDialog.this, -1);
                }
            }
        });

    }

    public void setCrossClickListener(DialogInterface.OnClickListener onClickListener) {

        crossLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickListener != null) {
                    onClickListener.onClick(PermissionDialog.this, 2);
                }
            }
        });
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void create() {
        super.create();
    }

    public void setDescription(CharSequence message) {
        descriptionView.setText(message);
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) to write into the layout's own title view,
     * because the window has no title bar to show it.
     */
    public void setTitle(CharSequence message) {
        titleView.setText(message);
    }

    @Override
    public void show() {
        super.show();
        // The container is made visible only after super.show() has attached and shown the window.
        roundedCornerView.setVisibility(View.VISIBLE);
    }

}
