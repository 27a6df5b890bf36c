/*
 * Drawer menu that routes each tapped entry to a screen. A tap first closes whichever drawer side
 * is open, then handles the entry in one of four ways. It may start a separate activity, show a
 * full-width program-list image dialog, restart the main activity with an action string, or swap a
 * fragment into the host's flAudios container after hiding the pager and tabs. The layout ids of
 * the host activity have to exist, since they are looked up on that activity without null checks.
 */
package fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import customs.ToastHelper;

import ir.farahang.sorna.R;

import main.SettingsStore;
import main.actContactUs;
import main.actSornaNews;
import main.introSlider;
import main.mainMF;

public class frDrawerMenu extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // All ten menu rows share this fragment's onClick, which tells them apart by view id.
        View view = inflater.inflate(R.layout.drawer_layout, container, false);
        view.findViewById(R.id.lnSheypor).setOnClickListener(this);
        view.findViewById(R.id.lnMosighiMan).setOnClickListener(this);
        view.findViewById(R.id.lnSedayeShoma).setOnClickListener(this);
        view.findViewById(R.id.lnFalgoosh).setOnClickListener(this);
        view.findViewById(R.id.lnBaloonekhial).setOnClickListener(this);
        view.findViewById(R.id.lnSokhanKetab).setOnClickListener(this);
        view.findViewById(R.id.lnSornaNews).setOnClickListener(this);
        view.findViewById(R.id.lnContactUs).setOnClickListener(this);
        view.findViewById(R.id.lnProgramList).setOnClickListener(this);
        view.findViewById(R.id.lnAboutApp).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The end drawer is checked first; the start drawer is closed only when the end one was
        // not open.
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }

        FragmentManager fragmentManager = getFragmentManager();

        if (view.getId() == R.id.lnContactUs) {
            startActivity(new Intent(getActivity(), actContactUs.class));
        } else if (view.getId() == R.id.lnSornaNews) {
            startActivity(new Intent(getActivity(), actSornaNews.class));
        } else if (view.getId() == R.id.lnAboutApp) {
            startActivity(new Intent(getActivity(), introSlider.class).putExtra("justShow", true));
        } else if (view.getId() == R.id.lnProgramList) {
            showProgramList();
        } else if (view.getId() == R.id.lnMosighiMan) {
            // The current activity is finished and mainMF is started again with the action naming
            // the section to open ("myMusic" or "falgosh").
            getActivity().finish();
            startActivity(new Intent(getActivity(), mainMF.class).setAction("myMusic"));
        } else if (view.getId() == R.id.lnFalgoosh) {
            getActivity().finish();
            startActivity(new Intent(getActivity(), mainMF.class).setAction("falgosh"));
        } else if (view.getId() == R.id.lnSokhanKetab) {
            // Sokhan Ketab hides more of the host screen than the other sections, including the
            // voice count, the full bottom bar and the send-voice row.
            getActivity().findViewById(R.id.vpAudios).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tlSectors).setVisibility(View.GONE);
            getActivity().findViewById(R.id.llVoiceCount).setVisibility(View.GONE);
            getActivity().findViewById(R.id.llFullBottom).setVisibility(View.GONE);
            getActivity().findViewById(R.id.llSendVoice).setVisibility(View.GONE);
            getActivity().findViewById(R.id.flAudios).setVisibility(View.VISIBLE);

            Fragment frAudio = new SokhanKetabFragment();
            fragmentManager.beginTransaction().replace(R.id.flAudios, frAudio).commit();
        } else {
            getActivity().findViewById(R.id.flAudios).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.vpAudios).setVisibility(View.GONE);
            getActivity().findViewById(R.id.tlSectors).setVisibility(View.GONE);

            Bundle args = new Bundle();
            if (view.getId() == R.id.lnSheypor) {
                args.putString("pageType", "Sheypor");
            } else if (view.getId() == R.id.lnSedayeShoma) {
                args.putString("pageType", "yourVoice");
            } else if (view.getId() == R.id.lnBaloonekhial) {
                args.putString("pageType", "BaloneKhial");
            }

            Fragment frPages = new AudiosListFragment();
            frPages.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.flAudios, frPages).commit();
        }
    }

    /**
     * Shows the program-list picture whose URL is stored under "programListPic", in a title-less
     * dialog with a transparent background, stretched to the screen width.
     */
    void showProgramList() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.full_screen_image);
        dialog.show();
        // The loading animation plays until Picasso succeeds. On error it stays visible, and a
        // toast is shown.
        Glide.with(getActivity()).load(R.drawable.sorna_loading).into((ImageView) dialog.findViewById(R.id.loading));

        Picasso.with(getActivity()).load(new SettingsStore(getActivity()).getString("programListPic")).into((ImageView) dialog.findViewById(R.id.imgProgramList), new Callback() {
            @Override
            public void onSuccess() {
                dialog.findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                new ToastHelper().showToast(getActivity(), getActivity().getString(R.string.Error2), getActivity().getString(R.string.iconInfo));
            }
        });

        dialog.findViewById(R.id.fiClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The window attributes are copied before only the width is changed, so the other
        // attributes stay as they were. This is applied after show(), when the dialog window
        // already exists.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = width;
        dialog.getWindow().setAttributes(layoutParams);
    }
}
