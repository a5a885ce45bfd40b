/*
 * Shows a menu of image tools and opens the chosen tool by swapping a fragment into the activity's
 * content container. setupClickListeners wires each card to navigateToFragment, passing a fragment
 * built from a distinct integer code. A vertical scroll offset moves through the saved-state
 * bundle: onSaveInstanceState writes it, onCreateView reads it into scrollY, and onViewCreated
 * applies it after layout. onResume also queues a relayout request.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.R;

public class ImageFragment extends Fragment {

   /**
    * The save and restore steps must use this same key, or the restore falls back to 0.
    */
   private static final String SCROLL_POSITION_KEY = "scroll_position";
   /**
    * Pending offset in pixels. It stays 0 on a fresh start, so onViewCreated skips the restore.
    */
   private int scrollY = 0;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_image, container, false);
      // The bundle is null on first creation. getInt returns 0 when the key was never written, for
      // example when no ScrollView was found at save time.
      if (savedInstanceState != null) {
         // 恢复滚动位置
         scrollY = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
      }
      setupClickListeners(view);
      return view;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // 恢复滚动位置
      if (scrollY > 0) {
         // post runs the scroll after the view is attached and laid out, so the offset is applied
         // once the content has its measured height.
         view.post(() -> {
            View scrollView = view.findViewById(android.R.id.content);
            // The lookup searches this fragment's own view tree. If the match is not a ScrollView,
            // nothing is scrolled.
            if (scrollView instanceof ScrollView) {
               ((ScrollView) scrollView).scrollTo(0, scrollY);
            }
         });
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // 重新设置滚动状态以修复可能的滚动问题
      fixScrollViewIfNeeded();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // 保存滚动位置
      if (getView() != null) {
         View scrollView = getView().findViewById(android.R.id.content);
         if (scrollView instanceof ScrollView) {
            // The offset is stored only when the view exists and the id resolves to a ScrollView.
            // Otherwise the key is absent.
            outState.putInt(SCROLL_POSITION_KEY, ((ScrollView) scrollView).getScrollY());
         }
      }
   }
   
   /**
    * Queues a layout pass on the view with the content id, if one is found, and does nothing once
    * the fragment has no view.
    */
   private void fixScrollViewIfNeeded() {
      // 修复滚动视图可能的问题
      if (getView() != null) {
         getView().post(() -> {
            // 请求滚动视图重新布局
            View scrollView = getView().findViewById(android.R.id.content);
            if (scrollView != null) {
               scrollView.requestLayout();
            }
         });
      }
   }

   /**
    * Every card id must exist in fragment_image, because each findViewById result is used
    * directly. The codes 0 and 100 through 105 are passed unchanged to
    * ImageListFragment.newInstance.
    */
   private void setupClickListeners(View view) {

      // 图片转换功能
      view.findViewById(R.id.cardImageConvert).setOnClickListener(v -> 
         navigateToFragment(ImageListFragment.newInstance(0)));

      // 几何处理功能
      view.findViewById(R.id.cardGeometric).setOnClickListener(v -> 
         navigateToFragment(ImageListFragment.newInstance(100)));

      // GIF抽帧功能
      view.findViewById(R.id.cardGifFrameExtraction).setOnClickListener(v -> 
         navigateToFragment(ImageListFragment.newInstance(102)));

      // AI图片增强功能
      view.findViewById(R.id.cardAiImageEnhance).setOnClickListener(v ->
              navigateToFragment(ImageListFragment.newInstance(103)));

      // AI照片编辑功能
      view.findViewById(R.id.cardAiPhotoEdit).setOnClickListener(v ->
              navigateToFragment(ImageListFragment.newInstance(105)));

      // AI智能消除功能
      view.findViewById(R.id.cardAiEraseObject).setOnClickListener(v ->
              navigateToFragment(ImageListFragment.newInstance(104)));

      
      // 图片转GIF/视频功能
      view.findViewById(R.id.cardImageToGifVideo).setOnClickListener(v -> 
         navigateToFragment(ImageListFragment.newInstance(101)));
   }


   private void navigateToFragment(Fragment fragment) {
      // replace removes the fragment in the activity's content container, and addToBackStack(null)
      // lets Back reverse that so this menu returns. commit schedules the transaction rather than
      // running it immediately.
      requireActivity().getSupportFragmentManager().beginTransaction()
              .replace(android.R.id.content, fragment)
              .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
              .addToBackStack(null)
              .commit();
   }

}
