/*
 * Builds the home screen as a horizontal recommendation strip plus up to five category sections,
 * each created at runtime as a grid showing the first page of videos from the current site.
 * initView records the current site and observes mSiteViewModel for the category list.
 * setupDisplayCategories then builds one title row and grid per category and schedules staggered
 * loads, and each load's results also feed the recommendation strip. Every asynchronous callback
 * checks that SiteManager's current site still matches mCurrentSiteKey, and onResume tears
 * everything down and rebuilds when it does not. mIsUserInteracting is set on clicks and in
 * onPause and cleared in onResume; while it is set, loading is deferred.
 */
package com.rensanix.android.tv.ui.fragment;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.Product;
import com.rensanix.android.tv.R;
import com.rensanix.android.tv.databinding.FragmentHomeBinding;
import com.rensanix.android.tv.ui.activity.CollectActivity;
import com.rensanix.android.tv.ui.activity.VideoActivity;
import com.rensanix.android.tv.ui.adapter.VodAdapter;
import com.rensanix.android.tv.ui.base.BaseFragment;
import com.rensanix.android.tv.ui.custom.SpaceItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CategoryItem;
import unnamed.Dimens;
import unnamed.DeviceProfile;
import unnamed.HttpRequests;
import unnamed.ImageUrlHelper;
import unnamed.SiteConfig;
import unnamed.SiteManager;
import unnamed.SiteViewModel;
import unnamed.VodItem;

public class HomeFragment extends BaseFragment {

    static {
        // Runs once when the class is initialised and loads the native library behind
        // nativeGetRecommendIndices. A missing library therefore fails when the class loads, not
        // at the first recommendation.
        System.loadLibrary("app_core");
    }

    /**
     * Assigned in getBinding. The methods that touch views read it directly, so they rely on
     * getBinding having run first.
     */
    private FragmentHomeBinding mBinding;
    /**
     * Created in setRecyclerView and refilled by updateRecommendUI with at most ten videos sampled
     * from the category sections.
     */
    private VodAdapter mRecommendAdapter; // 推荐板块适配器
    /**
     * Delivers the home category list. After a site change, resetState swaps it for a plain new
     * instance, and loadHomeCategories then observes that one.
     */
    private SiteViewModel mSiteViewModel;

    /**
     * Holds the key of the site the screen was built for and stays empty until a current site is
     * found. Callbacks compare it with SiteManager's current site so that results belonging to a
     * previous site are dropped.
     */
    private String mCurrentSiteKey = "";
    /**
     * Holds the site whose categories and videos are shown. Each loaded video is tagged with it so
     * that click handlers can read its key.
     */
    private SiteConfig mHomeSite; // 主页站点
    /**
     * Lets only the first non-null category result build the sections. loadRecommendData and
     * loadCategoryData also wait on it; resetState clears it.
     */
    private boolean mCategoriesLoaded = false; // 标记分类是否已加载

    // 显示用的分类列表
    private List<CategoryItem> mAllCategories = new ArrayList<>();
    /**
     * Holds the first five entries of mAllCategories, or fewer, in order. loadCategoryDataByIndex
     * indexes into it, so an index beyond its size after a reset is ignored.
     */
    private List<CategoryItem> mDisplayCategories = new ArrayList<>();

    // 分类加载器
    private Map<String, CategoryLoader> mCategoryLoaders = new HashMap<>();

    // 分类视图
    private List<CategoryView> mCategoryViews = new ArrayList<>();

    // 标记是否已经更新过推荐（避免重复）
    private boolean mRecommendUpdated = false;

    // 保存ViewModel观察者，用于在切换站点时清理
    private List<SiteViewModel> mCategoryViewModels = new ArrayList<>();

    // 用户交互标记，用于优先处理用户点击
    private boolean mIsUserInteracting = false;

    // 返回键相关变量
    private long lastBackPressTime = 0;
    /**
     * Window in milliseconds within which a second back press in canBack finishes the activity.
     */
    private static final long BACK_PRESS_INTERVAL = 2000; // 2秒内按两次退出

    // 请求计数器
    private long mRequestCounter = 0;

    /**
     * Takes no arguments; all state is set up later in initView.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    // 分类视图类
    public static class CategoryView {
        /**
         * Describes one section built by setupDisplayCategories: its title row, its grid and an
         * adapter that shows at most two rows. allList holds the full first page, which
         * updateRecommendFromCategories samples from.
         */
        CategoryItem category;
        TextView titleView;
        TextView moreView;
        RecyclerView recyclerView;
        VodAdapter adapter;
        List<VodItem> allList;
        /**
         * Position in mDisplayCategories. The refresh button passes it back to
         * loadCategoryDataByIndex to reload this section.
         */
        int index; // 在显示列表中的索引

        /**
         * Stores references only. The list and adapter are shared with the loader, so filling
         * allList elsewhere changes what this section holds.
         */
        public CategoryView(CategoryItem category, TextView titleView, TextView moreView, RecyclerView recyclerView,
                            VodAdapter adapter, List<VodItem> allList, int index) {
            this.category = category;
            this.titleView = titleView;
            this.moreView = moreView;
            this.recyclerView = recyclerView;
            this.adapter = adapter;
            this.allList = allList;
            this.index = index;
        }
    }

    // 分类加载器类
    public static class CategoryLoader {
        /**
         * Stored in mCategoryLoaders under typeId + "_" + index. A later request for the same
         * section replaces the entry, so results are written into the adapter and list of the
         * newest loader.
         */
        String typeId;
        String categoryName;
        VodAdapter adapter;
        List<VodItem> allList;
        int index;
        /**
         * Taken from mRequestCounter, which is incremented before each section request, so
         * successive requests get 1, 2, 3 and so on.
         */
        long requestId; // 请求ID

        public CategoryLoader(String typeId, String categoryName, VodAdapter adapter, List<VodItem> allList, int index,
                              long requestId) {
            this.typeId = typeId;
            this.categoryName = categoryName;
            this.adapter = adapter;
            this.allList = allList;
            this.index = index;
            this.requestId = requestId;
        }
    }

    // 根据布局类型获取列数
    private int getOptimalColumns() {
        // Product derives the column count from the device layout type. The same value sizes the
        // grids and the two-row cut in getItemsFor2Rows, so both stay in step.
        return Product.getColumn(requireContext(), DeviceProfile.getLayoutType());
    }

    /**
     * Joins category names with ", " in list order, so ["A", "B", "C"] gives "A, B, C" and an
     * empty list gives "".
     */
    private String getCategoryNames() {
        StringBuilder builder = new StringBuilder();
        for (CategoryItem category : mAllCategories) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(category.getName());
        }
        return builder.toString();
    }

    /**
     * Looks up the platform's dimension resource by name. getIdentifier returns 0 when the
     * resource is absent, and the method then returns 0, as it also does when the fragment has no
     * context.
     */
    private int getNavigationBarHeight() {
        if (getContext() != null) {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Works like getNavigationBarHeight for the platform status bar dimension, returning 0 when
     * there is no context or no such resource.
     */
    private int getStatusBarHeight() {
        if (getContext() != null) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * With no usable home site this returns before registering any observer, so categories never
     * load; loadRecommendData then takes its empty-view branch. The observer uses this fragment as
     * lifecycle owner and is registered before load(), so the result reaches it.
     */
    private void loadHomeCategories() {
        // 使用主页站点
        if (mHomeSite == null || mHomeSite.isUnavailable()) {
            return;
        }

        // 观察ViewModel的数据变化
        mSiteViewModel.liveData.observe(this, result -> {
            if (result == null) {
                return;
            }

            // Later values on the same LiveData must not rebuild the sections. These include video
            // results from loadCategoryData's request on the same provider-scoped model.
            if (mCategoriesLoaded) {
                return; // 已经加载过分类，避免重复
            }

            // 检查返回的当前站点是否还是我们关心的站点
            SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
            // The result may come back after the user switched sites. It is discarded unless the
            // current site still has the key this screen was built for.
            if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
                return;
            }

            mAllCategories.clear();
            mAllCategories.addAll(result.getCategories());
            mCategoriesLoaded = true;

            // 设置要显示的分类
            setupDisplayCategories();
        });

        // Starts the category request only after the observer is in place.
        mSiteViewModel.load();
    }

    /**
     * 根据关键字在分类列表中查找匹配的分类
     */
    private CategoryItem findCategoryByKeyword(List<CategoryItem> categories, String keyword) {
        // keyword must be non-null, since contains is called on it. An empty or null category list
        // returns null before any matching.
        if (categories == null || categories.isEmpty()) {
            return null;
        }

        // Maps the keyword to a fixed synonym group. For example, "电视剧" picks the TV-series group.
        // A keyword outside the four groups returns null without scanning.
        String[] keywords;
        if (keyword.contains("剧集") || keyword.contains("电视剧")) {
            keywords = new String[]{"电视剧", "剧集", "tv", "连续剧", "蓝光4K电视剧"};
        } else if (keyword.contains("综艺")) {
            keywords = new String[]{"综艺", "variety", "娱乐", "蓝光4K综艺"};
        } else if (keyword.contains("动漫")) {
            keywords = new String[]{"动漫", "动画", "cartoon", "anime", "蓝光4K动漫"};
        } else if (keyword.contains("少儿")) {
            keywords = new String[]{"少儿", "儿童", "child", "kids", "蓝光4K少儿"};
        } else {
            keywords = null;
        }

        if (keywords == null) {
            return null;
        }

        // Categories form the outer loop, so list order beats synonym order. With categories
        // ["蓝光4K电视剧", "电视剧"] and a TV-series keyword, the first one is returned.
        for (CategoryItem category : categories) {
            String name = category.getName();
            if (name == null) {
                continue;
            }
            for (String word : keywords) {
                if (name.contains(word)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * 按关键字查找分类并加载其数据
     */
    private void loadCategoryData(String keyword, String categoryName, VodAdapter adapter, List<VodItem> allList) {
        // Looks up a category by keyword, requests its first page and shows two rows of it in the
        // given adapter. It stops silently when the site is unusable or no category matches.
        if (mHomeSite == null || mHomeSite.isUnavailable()) {
            return;
        }

        // 分类尚未加载，稍后重试
        if (!mCategoriesLoaded) {
            // Re-posts itself every 500 ms until mCategoriesLoaded becomes true.
            App.post(() -> loadCategoryData(keyword, categoryName, adapter, allList), 500);
            return;
        }

        CategoryItem category = findCategoryByKeyword(mAllCategories, keyword);
        if (category == null) {
            return;
        }

        String siteKey = mHomeSite.getKey();
        String typeId = category.getTypeId();

        // ViewModelProvider returns this fragment's first SiteViewModel, which is mSiteViewModel
        // until a site change, so this observer may also receive that model's category results.
        SiteViewModel siteViewModel = new ViewModelProvider(this).get(SiteViewModel.class);
        siteViewModel.liveData.observe(this, result -> {
            if (result == null) {
                return;
            }

            List<VodItem> items = result.getList();
            if (items.isEmpty()) {
                return;
            }

            for (VodItem item : items) {
                item.setSite(mHomeSite);
            }

            // Fills the caller's list in place, so every holder of that same list object sees the
            // new page.
            allList.clear();
            allList.addAll(items);

            preloadImages(items);

            // Queues the UI update behind current work and skips it once the fragment is no longer
            // attached.
            App.post(() -> {
                if (isAdded() && !isDetached()) {
                    updateCategoryUI(adapter, getDisplayItems(items), categoryName);
                }
            }, 0);
        });

        // Requests page "1" of the category with an empty filter map.
        siteViewModel.loadVods(siteKey, typeId, "1", false, new HashMap<>());
    }

    /**
     * Rebuilds the runtime sections from mAllCategories. It removes the old ones, creates a title
     * row and grid for each of up to five categories, appends them to recommendList's container
     * and schedules their loads.
     */
    private void setupDisplayCategories() {
        if (mAllCategories.isEmpty()) {
            return;
        }

        // 清空之前的分类视图
        ViewGroup parent = (ViewGroup) mBinding.recommendList.getParent();
        if (parent == null) {
            return;
        }

        // 移除之前创建的所有分类视图
        for (CategoryView categoryView : mCategoryViews) {
            if (categoryView.titleView.getParent() != null) {
                parent.removeView((ViewGroup) categoryView.titleView.getParent());
            }
            if (categoryView.recyclerView.getParent() != null) {
                parent.removeView(categoryView.recyclerView);
            }
        }
        mCategoryViews.clear();
        mDisplayCategories.clear();

        // 显示前5个分类
        int displayCount = Math.min(5, mAllCategories.size());

        // 为每个分类设置视图和加载器
        int index = 0;
        // All grids share one pool that keeps up to 20 holders of view type 0. A holder that
        // scrolls out of one grid can then be reused by another.
        RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
        sharedPool.setMaxRecycledViews(0, 20);

        // 获取最优列数，与首页保持一致
        int gridCount = getOptimalColumns();

        // 预取Product.getSpec，避免重复计算
        final int[] spec = Product.getSpec(requireContext(), DeviceProfile.getLayoutType());

        for (int i = 0; i < displayCount; i++) {
            CategoryItem category = mAllCategories.get(i);
            mDisplayCategories.add(category);

            // 1. 创建标题行
            LinearLayout titleLayout = new LinearLayout(requireContext());
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            titleLayout.setGravity(Gravity.CENTER_VERTICAL);
            // The first row gets 2dp top padding and a -4dp top margin, pulling it up under the
            // strip. Later rows get 5dp and 4dp to separate them from the grid above.
            if (i == 0) {
                titleLayout.setPadding(Dimens.dp(16), Dimens.dp(2), Dimens.dp(16), Dimens.dp(1));
            } else {
                titleLayout.setPadding(Dimens.dp(16), Dimens.dp(5), Dimens.dp(16), Dimens.dp(1));
            }
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                titleLayoutParams.topMargin = Dimens.dp(-4);
            } else {
                titleLayoutParams.topMargin = Dimens.dp(4);
            }
            titleLayout.setLayoutParams(titleLayoutParams);

            // 标题文本
            TextView titleView = new TextView(requireContext());
            titleView.setText(category.getName());
            titleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            titleView.setTextSize(16);
            titleView.setTypeface(null, Typeface.BOLD);
            // Zero width with weight 1 makes the title take all remaining width, which pushes the
            // "more" link to the right edge.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
            titleView.setLayoutParams(titleParams);

            // 更多文本
            TextView moreView = new TextView(requireContext());
            moreView.setText("更多 >");
            moreView.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.darker_gray));
            moreView.setTextSize(14);
            moreView.setPadding(Dimens.dp(8), Dimens.dp(4), Dimens.dp(8), Dimens.dp(4));

            // 设置点击效果
            TypedValue outValue = new TypedValue();
            // Resolves the theme's selectable background so the link shows press and focus
            // feedback. resourceId is read from the resolved attribute.
            requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            moreView.setBackgroundResource(outValue.resourceId);

            // The link starts hidden. Its listener flags user interaction and opens
            // CollectActivity with the category name.
            moreView.setVisibility(View.GONE);
            moreView.setOnClickListener(v -> {
                mIsUserInteracting = true;
                if (getActivity() != null) {
                    CollectActivity.start(getActivity(), category.getName());
                }
            });

            titleLayout.addView(titleView);
            titleLayout.addView(moreView);

            // 2. 创建RecyclerView
            RecyclerView recyclerView = new RecyclerView(requireContext());
            // Nested scrolling is off, so the outer NestedScrollView handles vertical scrolling.
            // The grid is wrap_content inside it.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(null);

            // 设置间距
            recyclerView.addItemDecoration(new SpaceItemDecoration(8));
            recyclerView.setRecycledViewPool(sharedPool);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setPadding(Dimens.dp(8), 0, Dimens.dp(8), 0);
            recyclerView.setClipToPadding(false);

            LinearLayout.LayoutParams recyclerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            // A negative top margin pulls the grid up toward its title row.
            recyclerParams.topMargin = Dimens.dp(-5);
            recyclerView.setLayoutParams(recyclerParams);

            // 使用Grid，与首页一致
            recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), gridCount));

            // 3. 创建适配器
            List<VodItem> allList = new ArrayList<>();
            VodAdapter adapter = new VodAdapter(new VodAdapter.OnClickListener() {
                @Override
                public void onItemClick(VodItem item) {
                    mIsUserInteracting = true;
                    // Setting the flag before leaving makes pending loads back off. The site key
                    // comes from the site attached to each item when its page loaded.
                    VideoActivity.start(getActivity(), item.getSite().getKey(), item.getId(), item.getTitle(), item.getCover());
                }

                @Override
                public boolean onLongClick(VodItem item) {
                    return false;
                }
            }, DeviceProfile.getLayoutType(), spec);
            recyclerView.setAdapter(adapter);

            // 4. 保存分类视图
            final int currentIndex = index;
            CategoryView categoryView = new CategoryView(category, titleView, moreView, recyclerView, adapter,
                                                          allList, currentIndex);
            mCategoryViews.add(categoryView);

            // 5. 添加到父布局
            parent.addView(titleLayout);
            parent.addView(recyclerView);

            // 6. 延迟加载数据，根据位置决定延迟时间
            // 前三个分类优先加载（延迟小），后面的延迟稍长
            long delay = currentIndex < 3 ? currentIndex * 200 : currentIndex * 300;

            App.post(() -> {
                // 检查用户是否正在交互，如果是，再延迟
                if (mIsUserInteracting) {
                    App.post(() -> loadCategoryDataByIndex(currentIndex, adapter, allList, titleView),
                             1000);
                } else {
                    loadCategoryDataByIndex(currentIndex, adapter, allList, titleView);
                }
            }, delay);

            index++;
        }
    }

    /**
     * Indices outside mDisplayCategories are ignored, which drops loads scheduled before a reset
     * emptied it. While the user is interacting, it checks again after 1000 ms and, if the flag is
     * still set, retries 2000 ms later. This repeats until the flag clears; for example, a flag
     * set throughout leads to checks at 1000 ms, then a call at 3000 ms, and so on.
     */
    private void loadCategoryDataByIndex(int index, VodAdapter adapter, List<VodItem> allList, TextView titleView) {
        if (index >= 0 && index < mDisplayCategories.size()) {
            // 在用户交互时，延迟加载
            if (mIsUserInteracting) {
                App.post(() -> {
                    if (mIsUserInteracting) {
                        App.post(() -> loadCategoryDataByIndex(index, adapter, allList, titleView), 2000);
                    } else {
                        loadCategoryDataByIndex(index, adapter, allList, titleView);
                    }
                }, 1000);
                return;
            }

            CategoryItem category = mDisplayCategories.get(index);
            String categoryName = category.getName();
            String siteKey = mHomeSite.getKey();
            String typeId = category.getTypeId();

            // 生成唯一请求ID
            final long requestId = ++mRequestCounter;
            // Combines category type and section position; for example, type "2" in section 1
            // gives "2_1".
            final String loaderKey = typeId + "_" + index;

            // 创建分类加载器
            CategoryLoader loader = new CategoryLoader(typeId, categoryName, adapter, allList, index, requestId);
            mCategoryLoaders.put(loaderKey, loader);

            // 创建ViewModel
            SiteViewModel siteViewModel = new SiteViewModel();
            mCategoryViewModels.add(siteViewModel);

            // 观察ViewModel数据变化
            siteViewModel.liveData.observe(this, result -> {
                if (result == null) {
                    return;
                }

                // 检查站点是否仍然有效
                SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
                // The result may come back after the user switched sites. It is dropped unless the
                // current site still matches the screen's site key.
                if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
                    return;
                }

                // 获取当前的加载器
                CategoryLoader currentLoader = mCategoryLoaders.get(loaderKey);
                if (currentLoader == null || currentLoader.index != index ||
                    !currentLoader.typeId.equals(typeId)) {
                    return;
                }

                // 获取数据 - 保持原始数据不变
                List<VodItem> items = result.getList();
                // An empty page leaves the section's previous contents as they were.
                if (items.isEmpty()) {
                    return;
                }

                // 为每个视频设置站点（但不过滤）
                for (VodItem item : items) {
                    item.setSite(mHomeSite);
                }

                // 保存所有数据
                currentLoader.allList.clear();
                currentLoader.allList.addAll(items);

                // 预加载图片（使用全部数据预加载）
                preloadImages(items);

                // 主线程更新UI - 只显示两排
                App.post(() -> {
                    if (isAdded() && !isDetached()) {
                        // 只取两排的内容显示
                        List<VodItem> firstItems = getDisplayItems(items);
                        updateCategoryUI(currentLoader.adapter, firstItems, categoryName);
                    }
                }, 0);

                // 每次有数据更新时，延迟尝试更新推荐
                App.post(() -> {
                    if (!mRecommendUpdated) {
                        updateRecommendFromCategories();
                    }
                }, 500);
            });

            // 发起请求 - 使用默认筛选条件
            siteViewModel.loadVods(siteKey, typeId, "1", false, new HashMap<>());
        }
    }

    /**
     * 获取用于显示的项目（两排）
     */
    private List<VodItem> getDisplayItems(List<VodItem> allItems) {
        // 根据列数显示两排的内容
        return getItemsFor2Rows(allItems);
    }

    /**
     * 根据首页的列数来确定每个分类显示2排的内容
     */
    private List<VodItem> getItemsFor2Rows(List<VodItem> allItems) {
        // 使用首页的列数
        int columns = getOptimalColumns();

        // 计算需要显示的项目数：2排 * 列数
        int itemCount = columns * 2;

        List<VodItem> result = new ArrayList<>();
        // 取前itemCount个项目
        for (int i = 0; i < Math.min(allItems.size(), itemCount); i++) {
            result.add(allItems.get(i));
        }
        return result;
    }

    /**
     * Posts again, even when callers are already on a posted task. It rechecks attachment and site
     * before replacing the adapter's contents, and exceptions are printed and swallowed.
     */
    private void updateCategoryUI(VodAdapter adapter, List<VodItem> allList, String categoryName) {
        App.post(() -> {
            try {
                if (!isAdded() || isDetached()) {
                    return;
                }

                // 检查站点
                SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
                if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
                    return;
                }

                adapter.clear();
                adapter.addAll(allList);

                // An empty list clears the adapter without a change notification.
                if (!allList.isEmpty()) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0);
    }

    /**
     * 从各个分类中随机选择10个视频作为推荐
     */
    private void updateRecommendFromCategories() {
        // 检查站点是否有效
        SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
        // Samples up to ten videos across the sections' full pages for the strip, trying the
        // native picker first and falling back to a shuffle. It first drops work that belongs to a
        // previous site.
        if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
            return;
        }

        // 如果用户正在交互，延迟更新
        if (mIsUserInteracting) {
            App.post(() -> {
                if (mIsUserInteracting) {
                    App.post(() -> updateRecommendFromCategories(), 2000);
                } else {
                    updateRecommendFromCategories();
                }
            }, 1000);
            return;
        }

        // 1. 检查是否有数据
        if (mCategoryViews.isEmpty()) {
            // 没有数据，延迟再试
            App.post(() -> updateRecommendFromCategories(), 1000);
            return;
        }

        // 2. 收集所有分类的视频
        List<VodItem> allVideos = new ArrayList<>();

        // Samples the full pages, not the two displayed rows, so the strip can show videos that
        // are not visible in the grids. Sections with nothing loaded yet are skipped; while no
        // section exists or none has videos, it retries every 1000 ms.
        for (CategoryView categoryView : mCategoryViews) {
            if (categoryView.allList != null && !categoryView.allList.isEmpty()) {
                // 推荐从所有数据中选取，确保足够的数据源
                allVideos.addAll(categoryView.allList);
            }
        }

        if (allVideos.isEmpty()) {
            // 没有视频数据，延迟再试
            App.post(() -> updateRecommendFromCategories(), 1000);
            return;
        }

        // 3. 随机选择10个视频
        List<VodItem> selectedVideos = new ArrayList<>();

        // 如果有10个或更少的视频，全部使用
        if (allVideos.size() <= 10) {
            // At ten videos or fewer, all are used in section order without shuffling; for
            // example, sections of 4 and 3 give 7.
            selectedVideos.addAll(allVideos);
        } else {
            // 使用原生方法获取推荐索引，如果失败则使用后备方案
            // 获取每个分类的视频数量
            int[] categoryCounts = new int[mCategoryViews.size()];
            // Records each section's page size. Sections of 20, 0 and 15 videos give [20, 0, 15],
            // which is passed with the section count and a total of 10.
            for (int i = 0; i < mCategoryViews.size(); i++) {
                int size = mCategoryViews.get(i).allList != null ? mCategoryViews.get(i).allList.size() : 0;
                categoryCounts[i] = size;
            }

            // 调用native方法获取推荐索引
            int[] indices = nativeGetRecommendIndices(categoryCounts, mCategoryViews.size(), 10);

            // Results are read as (section, video) pairs, so [0, 3, 2, 7] picks item 3 of section
            // 0 and item 7 of section 2. Pairs out of range are skipped and can leave fewer than
            // ten picks. A null or too-short array falls through to the Java picker.
            if (indices != null && indices.length >= 2) {
                // 使用native返回的索引
                for (int i = 0; i < indices.length; i += 2) {
                    int categoryIndex = indices[i];
                    int videoIndex = indices[i + 1];

                    if (categoryIndex >= 0 && categoryIndex < mCategoryViews.size()) {
                        CategoryView categoryView = mCategoryViews.get(categoryIndex);
                        if (categoryView.allList != null && videoIndex >= 0 && videoIndex <
                            categoryView.allList.size()) {
                            selectedVideos.add(categoryView.allList.get(videoIndex));
                        }
                    }
                }
            } else {
                // 后备方案：Java随机选择逻辑
                // 每个分类至少选择1个，然后随机分配剩余的
                int videosPerCategory = Math.max(1, 10 / mCategoryViews.size());

                // 先从每个分类选择若干个（如果有的话）
                for (CategoryView categoryView : mCategoryViews) {
                    // Shuffles a copy, so the section's own allList keeps its order for the grids
                    // and later sampling.
                    if (categoryView.allList != null && !categoryView.allList.isEmpty() && selectedVideos.size() < 10) {
                        // 从每个分类最多选择videosPerCategory个
                        int categorySelectCount = Math.min(videosPerCategory, categoryView.allList.size());

                        // 随机打乱该分类的视频
                        List<VodItem> shuffledList = new ArrayList<>(categoryView.allList);
                        Collections.shuffle(shuffledList);

                        // 选择前categorySelectCount个
                        for (int i = 0; i < categorySelectCount && selectedVideos.size() < 10; i++) {
                            selectedVideos.add(shuffledList.get(i));
                        }
                    }
                }

                // 如果还有剩余位置，从所有视频中随机补充
                if (selectedVideos.size() < 10) {
                    // 创建所有视频的副本，排除已选的
                    List<VodItem> remainingVideos = new ArrayList<>();
                    for (CategoryView categoryView : mCategoryViews) {
                        for (VodItem video : categoryView.allList) {
                            // Leaves out videos already picked, using VodItem's equals, so the
                            // top-up does not add them a second time.
                            if (!selectedVideos.contains(video)) {
                                remainingVideos.add(video);
                            }
                        }
                    }

                    // 随机打乱剩余视频
                    Collections.shuffle(remainingVideos);

                    // 补充到10个
                    while (selectedVideos.size() < 10 && !remainingVideos.isEmpty()) {
                        selectedVideos.add(remainingVideos.remove(0));
                    }
                }

                // 最后随机打乱选中的10个
                Collections.shuffle(selectedVideos);
            }
        }

        // 4. 预加载推荐图片
        preloadImages(selectedVideos);

        // 5. 更新UI
        App.post(() -> {
            if (!isAdded() || isDetached()) {
                return;
            }
            updateRecommendUI(selectedVideos);
            mRecommendUpdated = true;
        }, 0);
    }

    /**
     * Starts low-priority Glide preloads for the first covers with a non-empty address, at most
     * 10, caching both source and transformed images. Only started preloads are counted, so items
     * without covers do not use up the limit. The loop stops early if the site changes or the user
     * starts interacting.
     */
    private void preloadImages(List<VodItem> videos) {
        // 检查站点是否有效
        SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
        if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
            return;
        }

        if (getContext() == null || !isAdded()) {
            return;
        }

        // 如果用户正在交互，不预加载
        if (mIsUserInteracting) {
            return;
        }

        // 限制预加载数量，避免浪费带宽
        int maxPreload = 10;
        int preloadCount = Math.min(maxPreload, videos.size());

        int count = 0;
        for (VodItem video : videos) {
            // 每次循环都检查站点
            currentSite = SiteManager.getInstance().getCurrentSite();
            if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)
                || mIsUserInteracting) {
                return;
            }

            if (count >= preloadCount) {
                break;
            }
            // Covers are resolved through ImageUrlHelper before loading. A failure for one cover
            // is ignored and the loop moves on to the next video.
            if (!TextUtils.isEmpty(video.getCover())) {
                try {
                    Glide.with(getContext())
                        .load(ImageUrlHelper.resolve(video.getCover()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.LOW)
                        .preload();
                    count++;
                } catch (Exception e) {
                    // 预加载失败，静默处理
                }
            }
        }
    }

    /**
     * Replaces the strip's contents on a posted task after the attachment and site checks. The
     * progress bar is hidden even when the list is empty.
     */
    private void updateRecommendUI(List<VodItem> videos) {
        App.post(() -> {
            try {
                if (!isAdded() || isDetached()) {
                    return;
                }

                // 检查站点
                SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
                if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
                    return;
                }

                mBinding.progressBar.setVisibility(View.GONE);

                // 更新推荐适配器
                mRecommendAdapter.clear();
                mRecommendAdapter.addAll(videos);

                if (!videos.isEmpty()) {
                    mRecommendAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0);
    }

    /**
     * Shows progress, then picks one of three branches. With sections built, it samples them now.
     * With categories loaded but no sections, or with no usable site, it shows the empty view.
     * Otherwise it checks again every 500 ms.
     */
    private void loadRecommendData() {
        // 检查站点
        SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
        if (currentSite == null || !currentSite.getKey().equals(mCurrentSiteKey)) {
            return;
        }

        mBinding.progressBar.setVisibility(View.VISIBLE);
        mBinding.emptyView.setVisibility(View.GONE);

        // 等待分类加载，或者如果分类已经加载，立即更新
        if (mCategoriesLoaded && !mCategoryViews.isEmpty()) {
            updateRecommendFromCategories();
        } else if (mCategoriesLoaded || mHomeSite == null || mHomeSite.isUnavailable()) {
            // 没有分类，或站点不可用，不会再有数据
            showEmptyView();
        } else {
            // 延迟更新，等待分类数据
            App.post(() -> loadRecommendData(), 500);
        }
    }

    /**
     * 从360kan排行榜获取推荐数据（最多12个）
     */
    private void fetch360KanRecommendData() {
        // Requests a remote ranking list and keeps its first 12 entries as strip items tagged with
        // the current site. A failed call, an empty list or a parse error all end in the empty
        // view.
        try {
            HttpRequests.newCall("https://api.web.360kan.com/v1/rank?cat=1",
                    Headers.of("Referer", "https://www.360kan.com/rank/generals")).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    showEmptyView();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        // OkHttp runs this callback on a background thread, so UI changes go
                        // through App.post or showEmptyView, which posts. The whole body is read
                        // as a string and its "data" array parsed.
                        String body = response.body().string();
                        JSONArray data = new JSONObject(body).getJSONArray("data");
                        final List<VodItem> items = new ArrayList<>();
                        for (int i = 0; i < Math.min(data.length(), 12); i++) {
                            JSONObject object = data.getJSONObject(i);
                            VodItem item = new VodItem();
                            item.setId(object.optString("ent_id", ""));
                            item.setTitle(object.optString("title", ""));
                            item.setCover(object.optString("cover", ""));
                            // The fixed source suffix is always appended, so an entry with no
                            // comment gets just the separator and suffix.
                            item.setRemark(object.optString("comment", "") + " - 来自360kan");
                            try {
                                SiteConfig site = SiteManager.getInstance().getCurrentSite();
                                if (site != null) {
                                    item.setSite(site);
                                }
                            } catch (Exception ignored) {
                            }
                            items.add(item);
                        }
                        if (!items.isEmpty()) {
                            preloadImages(items);
                            App.post(() -> {
                                if (isAdded() && !isDetached()) {
                                    updateRecommendUI(items);
                                }
                            }, 0);
                        } else {
                            showEmptyView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showEmptyView();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showEmptyView();
        }
    }

    /**
     * 从360kan排行榜获取剧集数据
     */
    private void fetch360KanDramaData() {
        // Requests another ranking category and turns every entry of its "data" array into a
        // VodItem tagged with the current site. Network failures are ignored, and parse errors are
        // only printed.
        try {
            HttpRequests.newCall("https://api.web.360kan.com/v1/rank?cat=3",
                    Headers.of("Referer", "https://www.360kan.com/rank/general")).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        JSONArray data = new JSONObject(body).getJSONArray("data");
                        List<VodItem> items = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            VodItem item = new VodItem();
                            item.setId(object.optString("ent_id", ""));
                            item.setTitle(object.optString("title", ""));
                            item.setCover(object.optString("cover", ""));
                            // 备注：更新信息 | 评语
                            String upinfo = object.optString("upinfo", "");
                            String comment = object.optString("comment", "");
                            String prefix;
                            // Builds the remark from update info and comment. "Ep 12" and "Good"
                            // give "Ep 12 | Good", update info alone gives "Ep 12", a comment
                            // alone gives "Good", and both empty give "".
                            if (!TextUtils.isEmpty(upinfo)) {
                                prefix = upinfo;
                                if (!TextUtils.isEmpty(comment)) {
                                    prefix = prefix + " | ";
                                }
                            } else {
                                prefix = "";
                            }
                            item.setRemark(prefix + comment);
                            try {
                                SiteConfig site = SiteManager.getInstance().getCurrentSite();
                                if (site != null) {
                                    item.setSite(site);
                                }
                            } catch (Exception ignored) {
                            }
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从360kan排行榜获取综艺数据
     */
    private void fetch360KanVarietyData() {
        // Parses like the drama request, with the same remark rule; it differs only in the ranking
        // category it asks for.
        try {
            HttpRequests.newCall("https://api.web.360kan.com/v1/rank?cat=4",
                    Headers.of("Referer", "https://www.360kan.com/rank/general")).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        JSONArray data = new JSONObject(body).getJSONArray("data");
                        List<VodItem> items = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            VodItem item = new VodItem();
                            item.setId(object.optString("ent_id", ""));
                            item.setTitle(object.optString("title", ""));
                            item.setCover(object.optString("cover", ""));
                            // 备注：更新信息 | 评语
                            String upinfo = object.optString("upinfo", "");
                            String comment = object.optString("comment", "");
                            String prefix;
                            if (!TextUtils.isEmpty(upinfo)) {
                                prefix = upinfo;
                                if (!TextUtils.isEmpty(comment)) {
                                    prefix = prefix + " | ";
                                }
                            } else {
                                prefix = "";
                            }
                            item.setRemark(prefix + comment);
                            try {
                                SiteConfig site = SiteManager.getInstance().getCurrentSite();
                                if (site != null) {
                                    item.setSite(site);
                                }
                            } catch (Exception ignored) {
                            }
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从360kan排行榜获取动漫数据
     */
    private void fetch360KanAnimeData() {
        // Parses like the drama request, with the same remark rule; it differs only in the ranking
        // category it asks for.
        try {
            HttpRequests.newCall("https://api.web.360kan.com/v1/rank?cat=5",
                    Headers.of("Referer", "https://www.360kan.com/rank/general")).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        JSONArray data = new JSONObject(body).getJSONArray("data");
                        List<VodItem> items = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            VodItem item = new VodItem();
                            item.setId(object.optString("ent_id", ""));
                            item.setTitle(object.optString("title", ""));
                            item.setCover(object.optString("cover", ""));
                            // 备注：更新信息 | 评语
                            String upinfo = object.optString("upinfo", "");
                            String comment = object.optString("comment", "");
                            String prefix;
                            if (!TextUtils.isEmpty(upinfo)) {
                                prefix = upinfo;
                                if (!TextUtils.isEmpty(comment)) {
                                    prefix = prefix + " | ";
                                }
                            } else {
                                prefix = "";
                            }
                            item.setRemark(prefix + comment);
                            try {
                                SiteConfig site = SiteManager.getInstance().getCurrentSite();
                                if (site != null) {
                                    item.setSite(site);
                                }
                            } catch (Exception ignored) {
                            }
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从360kan排行榜获取少儿数据
     */
    private void fetch360KanKidsData() {
        // Parses like the drama request, with the same remark rule; it differs only in the ranking
        // category it asks for.
        try {
            HttpRequests.newCall("https://api.web.360kan.com/v1/rank?cat=6",
                    Headers.of("Referer", "https://www.360kan.com/rank/general")).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        JSONArray data = new JSONObject(body).getJSONArray("data");
                        List<VodItem> items = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            VodItem item = new VodItem();
                            item.setId(object.optString("ent_id", ""));
                            item.setTitle(object.optString("title", ""));
                            item.setCover(object.optString("cover", ""));
                            // 备注：更新信息 | 评语
                            String upinfo = object.optString("upinfo", "");
                            String comment = object.optString("comment", "");
                            String prefix;
                            if (!TextUtils.isEmpty(upinfo)) {
                                prefix = upinfo;
                                if (!TextUtils.isEmpty(comment)) {
                                    prefix = prefix + " | ";
                                }
                            } else {
                                prefix = "";
                            }
                            item.setRemark(prefix + comment);
                            try {
                                SiteConfig site = SiteManager.getInstance().getCurrentSite();
                                if (site != null) {
                                    item.setSite(site);
                                }
                            } catch (Exception ignored) {
                            }
                            items.add(item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止所有加载任务，释放资源
     */
    private void stopAllLoading() {
        // 1. 暂停Glide图片加载
        if (getContext() != null) {
            // Glide is paused first, so no new image work starts while adapters are emptied, and
            // it is resumed at the end so the next site's covers can load. This must run before
            // resetState, because it walks mCategoryViews, which resetState clears.
            try {
                Glide.with(getContext()).pauseRequests();
            } catch (Exception e) {
                // ignore
            }
        }

        // 2. 清理分类ViewModel观察者
        removeCategoryObservers();

        // 3. 清理站点ViewModel观察者
        if (mSiteViewModel != null && mSiteViewModel.liveData != null) {
            // Detaches the category-list observer so a late result from the old site cannot
            // rebuild the sections. Clearing the loaders right after makes late section results
            // find no entry.
            mSiteViewModel.liveData.removeObservers(this);
        }

        // 4. 清理分类加载器
        mCategoryLoaders.clear();

        // 5. 清理推荐板块适配器
        if (mRecommendAdapter != null) {
            // 先清理图片请求
            if (getContext() != null && mBinding != null &&
                mBinding.recommendList != null) {
                try {
                    // Cancels image requests Glide tracks for the strip view before its items are
                    // removed.
                    Glide.with(getContext()).clear(mBinding.recommendList);
                } catch (Exception e) {
                    // ignore
                }
            }
            mRecommendAdapter.clear();
            mRecommendAdapter.notifyDataSetChanged();
        }

        // 6. 清理所有分类视图的适配器
        for (CategoryView view : mCategoryViews) {
            if (view.adapter != null) {
                // 先清理图片请求
                if (getContext() != null && view.recyclerView != null) {
                    try {
                        Glide.with(getContext()).clear(view.recyclerView);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                view.adapter.clear();
                view.adapter.notifyDataSetChanged();
            }
            // 清空数据列表
            if (view.allList != null) {
                // Emptying the full pages keeps recommendation sampling from picking videos of the
                // old site.
                view.allList.clear();
            }
        }

        // 7. 恢复Glide请求（为新站点准备）
        if (getContext() != null) {
            try {
                Glide.with(getContext()).resumeRequests();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * 移除分类ViewModel及其观察者
     */
    private void removeCategoryObservers() {
        // Removes every observer this fragment registered on each section model, then forgets the
        // models, so their late results no longer reach any section.
        for (SiteViewModel viewModel : mCategoryViewModels) {
            if (viewModel != null && viewModel.liveData != null) {
                viewModel.liveData.removeObservers(this);
            }
        }
        mCategoryViewModels.clear();
    }

    /**
     * Clears the flags, the category lists and the runtime section views, so loadHomeCategories
     * can rebuild from scratch. It expects stopAllLoading to have already run over the same
     * section list.
     */
    private void resetState() {
        mCategoriesLoaded = false;
        mRecommendUpdated = false;
        mAllCategories.clear();
        mDisplayCategories.clear();

        // 清理所有动态创建的视图
        ViewGroup parent = (ViewGroup) mBinding.recommendList.getParent();
        if (parent != null) {
            // 清理所有分类视图
            for (CategoryView categoryView : mCategoryViews) {
                // Removes the title row, which is the parent of the title view, together with the
                // grid, mirroring the removal in setupDisplayCategories.
                if (categoryView.titleView.getParent() instanceof ViewGroup) {
                    parent.removeView((ViewGroup) categoryView.titleView.getParent());
                }
                if (categoryView.recyclerView.getParent() != null) {
                    parent.removeView(categoryView.recyclerView);
                }
            }
        }
        mCategoryViews.clear();

        // 重新创建ViewModel（Fragment自带的那个仍保存着上一个站点的结果）
        mSiteViewModel = new SiteViewModel();
    }

    @Override
    public boolean canBack() {
        // 实现返回键逻辑：点两次退出
        long currentTime = System.currentTimeMillis();
        // Always reports the press as handled. The first press, or one more than 2000 ms after the
        // last, shows a toast and records the time; for example, presses at 0 and 1500 ms finish
        // the activity, while presses at 0 and 2500 ms show the toast twice. The stored time
        // starts at 0, so the first press always shows the toast.
        if (currentTime - lastBackPressTime > BACK_PRESS_INTERVAL) {
            // 第一次按返回键，显示提示
            Toast.makeText(getActivity(), "再按一次返回键退出应用", Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
            return true; // 表示已处理，不退出
        } else {
            // 2秒内第二次按返回键，退出应用
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true; // 表示已处理
        }
    }

    @Override
    public ViewBinding getBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        // Inflated without attaching to the container. The binding is kept so that the other
        // methods can reach the views.
        mBinding = FragmentHomeBinding.inflate(inflater, container, false);
        return mBinding;
    }

    @Override
    public void initEvent() {
        // 推荐板块刷新事件
        mBinding.refreshBtn.setOnClickListener(view -> {
            mRecommendUpdated = false;
            loadRecommendData();
            // 同时刷新所有分类，先移除旧的分类ViewModel及其观察者
            removeCategoryObservers();
            for (CategoryView categoryView : mCategoryViews) {
                loadCategoryDataByIndex(categoryView.index, categoryView.adapter,
                                        categoryView.allList, categoryView.titleView);
            }
        });

        // Hides the rows of the layout's fixed sections, because the runtime-built category
        // sections are shown in their place.
        if (mBinding.dramaTitle.getParent() != null) {
            ((ViewGroup) mBinding.dramaTitle.getParent()).setVisibility(View.GONE);
        }
        if (mBinding.animeTitle.getParent() != null) {
            ((ViewGroup) mBinding.animeTitle.getParent()).setVisibility(View.GONE);
        }
        if (mBinding.varietyTitle.getParent() != null) {
            ((ViewGroup) mBinding.varietyTitle.getParent()).setVisibility(View.GONE);
        }
        if (mBinding.kidsTitle.getParent() != null) {
            ((ViewGroup) mBinding.kidsTitle.getParent()).setVisibility(View.GONE);
        }


        mBinding.top.setOnClickListener(view -> onTop());

        // Shows the back-to-top button once the scroll passes 500 px and hides it again below
        // that; for example, 600 shows it and 300 hides it.
        NestedScrollView.OnScrollChangeListener listener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > 500) {
                if (mBinding.top.getVisibility() != View.VISIBLE) {
                    mBinding.top.setVisibility(View.VISIBLE);
                }
            } else if (mBinding.top.getVisibility() == View.VISIBLE) {
                mBinding.top.setVisibility(View.INVISIBLE);
            }
        };

        mBinding.scrollView.setOnScrollChangeListener(listener);
    }

    @Override
    public void initView() {
        // Must come first, because the recommendation code called below writes into
        // mRecommendAdapter.
        setRecyclerView();

        // 创建ViewModel（每个Fragment只创建一次）
        mSiteViewModel = new ViewModelProvider(this).get(SiteViewModel.class);

        // 获取并保存主页站点
        mHomeSite = SiteManager.getInstance().getCurrentSite();
        // With no current site the key stays empty, and both loads below return early.
        if (mHomeSite != null) {
            mCurrentSiteKey = mHomeSite.getKey();
        }

        loadHomeCategories();
        loadRecommendData(); // 这里会尝试更新推荐
    }

    /**
     * 原生方法获取推荐索引
     *
     * @param categoryCounts 每个分类的视频数量数组
     * @param categoryCount 分类数量
     * @param totalCount 需要总共取出的视频数量
     * @return 返回选中的视频索引数组，格式为[分类索引1, 视频索引1, 分类索引2, 视频索引2, ...]
     */
    private native int[] nativeGetRecommendIndices(int[] categoryCounts, int categoryCount, int totalCount);

    @Override
    public void onResume() {
        super.onResume();
        // 清除用户交互标记
        mIsUserInteracting = false;

        // 检查站点是否变更
        SiteConfig currentSite = SiteManager.getInstance().getCurrentSite();
        // The screen is rebuilt only when a current site exists and its key differs from the
        // stored one. The order of steps is stop, switch site, reset, then reload.
        if (currentSite != null && !currentSite.getKey().equals(mCurrentSiteKey)) {
            // 站点发生变更，停止所有加载任务
            stopAllLoading();

            // 更新站点信息
            mHomeSite = currentSite;
            mCurrentSiteKey = currentSite.getKey();

            // 重置状态
            resetState();

            // 重新加载
            loadHomeCategories();
            loadRecommendData(); // 这里会重新更新推荐
        }
    }

    @Override
    public void onPause() {
        // Going to the background marks the user as interacting, so deferred loads back off until
        // onResume clears the flag.
        super.onPause();
        // 标记用户可能在切换界面
        mIsUserInteracting = true;
    }

    public void scrollToTop() {
        try {
            // Smooth-scrolls the outer view to the top and jumps the strip and the fixed lists
            // back to their first item. Exceptions are swallowed.
            if (mBinding.scrollView != null) {
                mBinding.scrollView.smoothScrollTo(0, 0);
            }

            if (mBinding.recommendList != null) {
                mBinding.recommendList.scrollToPosition(0);
            }

            if (mBinding.dramaList != null) {
                mBinding.dramaList.scrollToPosition(0);
            }
            if (mBinding.animeList != null) {
                mBinding.animeList.scrollToPosition(0);
            }
            if (mBinding.varietyList != null) {
                mBinding.varietyList.scrollToPosition(0);
            }
            if (mBinding.kidsList != null) {
                mBinding.kidsList.scrollToPosition(0);
            }
        } catch (Exception e) {
        }
    }

    private void setRecyclerView() {
        // The strip keeps its own pool, separate from the one the runtime grids share, with up to
        // 20 holders of view type 0.
        RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        recycledViewPool.setMaxRecycledViews(0, 20);
        mBinding.recommendList.setHasFixedSize(true);
        mBinding.recommendList.setItemAnimator(null);
        mBinding.recommendList.addItemDecoration(new SpaceItemDecoration(0));
        mBinding.recommendList.setRecycledViewPool(recycledViewPool);

        // 使用水平LinearLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL,
                false);
        mBinding.recommendList.setLayoutManager(layoutManager);

        // 创建推荐适配器
        int[] itemSizes = new int[] { Dimens.dp(150), Dimens.dp(90) };
        mRecommendAdapter = new VodAdapter(new VodAdapter.OnClickListener() {
            @Override
            public void onItemClick(VodItem item) {
                mIsUserInteracting = true;
                VideoActivity.start(getActivity(), item.getSite().getKey(), item.getId(), item.getTitle(), item.getCover());
            }

            @Override
            public boolean onLongClick(VodItem item) {
                return false;
            }
        }, DeviceProfile.getLayoutType(), itemSizes);
        mBinding.recommendList.setAdapter(mRecommendAdapter);
    }

    private void onTop() {
        scrollToTop();
        // Hides the button right away; the scroll listener shows it again once the scroll passes
        // 500 px.
        mBinding.top.setVisibility(View.INVISIBLE);
    }

    /**
     * Posts to the main thread, so it can be called from OkHttp callbacks. It does nothing once
     * the fragment is no longer attached.
     */
    private void showEmptyView() {
        App.post(() -> {
            if (isAdded() && !isDetached()) {
                mBinding.progressBar.setVisibility(View.GONE);
                mBinding.emptyView.setVisibility(View.VISIBLE);
            }
        }, 0);
    }
}
