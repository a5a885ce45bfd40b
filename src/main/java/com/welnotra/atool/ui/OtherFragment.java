/*
 * Shows a menu of miscellaneous tools. One card starts CustomActivity as a separate activity. The
 * other four each replace the activity's content container with a new tool fragment. All four
 * transactions use an open transition and a back stack entry, so Back returns to this menu. No
 * state is kept, and each tap builds a fresh fragment.
 */
package com.welnotra.atool.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.MinorFeature.NoiseFragment;
import com.welnotra.atool.MinorFeature.TextSpeech;
import com.welnotra.atool.MinorFeature.VoiceToTextFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.model.WatermarkFragment;

public class OtherFragment extends Fragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_other, container,
            false);
      setupClickListeners(view);
      return view;
   }

   /**
    * Every card id must exist in fragment_other. Otherwise findViewById returns null and the
    * setOnClickListener call throws.
    */
   private void setupClickListeners(View view) {
      // 自定义功能
      view.findViewById(R.id.cardCustom).setOnClickListener(v -> {
         startCustomActivity();
      });

      // 文本转语音
      view.findViewById(R.id.cardTextToSpeech).setOnClickListener(v -> {
         navigateToTextSpeechFragment();
      });

      // 添加水印
      view.findViewById(R.id.cardWatermark).setOnClickListener(v -> {
         navigateToWatermarkFragment();
      });

      // 提取人声伴奏
      view.findViewById(R.id.cardNoise).setOnClickListener(v -> {
         navigateToNoiseFragment();
      });

      // 语音转文字
      view.findViewById(R.id.cardVoiceToText).setOnClickListener(v -> {
         navigateToVoiceToTextFragment();
      });
   }


   private void startCustomActivity() {
      // An explicit intent starts a new activity instead of running a fragment transaction, so
      // this menu stays in the activity below it.
      Intent intent = new Intent(requireContext(), CustomActivity.class);
      startActivity(intent);
   }

   /**
    * Puts a new TextSpeech into the content container. addToBackStack(null) records an unnamed
    * entry that Back pops to bring this menu back.
    */
   private void navigateToTextSpeechFragment() {
      requireActivity().getSupportFragmentManager()
              .beginTransaction()
              .replace(android.R.id.content, new TextSpeech())
              .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
              .addToBackStack(null)
              .commit();
   }

   /**
    * Same transaction shape as the text-to-speech case, but it creates a WatermarkFragment.
    */
   private void navigateToWatermarkFragment() {
      requireActivity().getSupportFragmentManager()
              .beginTransaction()
              .replace(android.R.id.content, new WatermarkFragment())
              .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
              .addToBackStack(null)
              .commit();
   }

   /**
    * Same pattern again, creating a new NoiseFragment on each tap.
    */
   private void navigateToNoiseFragment() {
      requireActivity().getSupportFragmentManager()
              .beginTransaction()
              .replace(android.R.id.content, new NoiseFragment())
              .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
              .addToBackStack(null)
              .commit();
   }

   /**
    * Last of the four identical transactions, differing only in the VoiceToTextFragment it
    * creates.
    */
   private void navigateToVoiceToTextFragment() {
      requireActivity().getSupportFragmentManager()
              .beginTransaction()
              .replace(android.R.id.content, new VoiceToTextFragment())
              .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
              .addToBackStack(null)
              .commit();
   }
}
