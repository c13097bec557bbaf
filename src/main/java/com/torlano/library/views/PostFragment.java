/*
 * Displays one press post as a page in a pager, with a publisher banner, a page counter, previous
 * and next arrows, action buttons and a WebView filled from an HTML template. newInstance stores
 * the post, channel and paging values in the arguments Bundle, and onCreate reads them back from
 * saved state or the arguments, then resolves the channel and its editor through the model.
 * onCreateView builds the page only when post, channel and editor are all known. A post with no
 * title is fetched first, and then the WebView and buttons are refreshed. WebView pausing,
 * resuming and destruction follow the fragment lifecycle, and arrow clicks go to the host activity
 * through PostPagerInterface.
 */
package com.torlano.library.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;
import com.torlano.library.tools.JSONDataTools;
import com.torlano.library.tools.ObservableWebView;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Calendar;

public final class PostFragment extends ParentFragment {
	private static final String TAG = "Presse.PostFragment";
	private static final String STATE_POST = "post";
	private static final String STATE_EDITOR = "editor";
	private static final String STATE_CHANNEL = "channel";
	private static final String STATE_POS = "pos";
	private static final String STATE_NB = "nb";
	private static final String STATE_MORE = "more";

	/**
	 * Zero-based position of this post among nbPages pages.
	 */
	private int pageNum;
	private int nbPages;
	private boolean showMore;
	private PressPost post;
	private PressChannel channel;
	private PressEditor editor;
	private ImageLoader imageLoader;
	private TextView fullButton;
	private TextView retryButton;
	private View shareButton;
	private TextView moreButton;
	private ObservableWebView webView;
	/**
	 * Last value passed to setMenuVisibility, so only real changes trigger work.
	 */
	private boolean fragmentVisible = false;
	
	public PostFragment() {
		super();
	}

	/**
	 * Fields set here are lost when the fragment is recreated, so the same values also go into the
	 * arguments; the channel is stored as editor code plus channel ident so onCreate can look it
	 * up in the model again.
	 */
	public static PostFragment newInstance(PressPost post, PressChannel channel, int pos, int nb, boolean showMore) {
		PostFragment fragment = new PostFragment();
		fragment.post = post;
		fragment.channel = channel;
		fragment.pageNum = pos;
		fragment.nbPages = nb;
		fragment.showMore = showMore;
		Bundle args = new Bundle();
		args.putParcelable(STATE_POST, post);
		args.putString(STATE_EDITOR, channel != null ? channel.getEditor() : null);
		args.putString(STATE_CHANNEL, channel != null ? channel.getIdent() : null);
		args.putInt(STATE_POS, pos);
		args.putInt(STATE_NB, nb);
		args.putBoolean(STATE_MORE, showMore);
		fragment.setArguments(args);
		return fragment;
	}

	// instance methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Blocks until the model is loaded, since every channel and editor lookup below reads from
		// it.
		if (!this.model.isLoaded()) {
			this.model.waitUntilLoaded();
		}
		
		// Saved state wins over arguments; onSaveInstanceState writes the same keys, so both
		// branches read identically.
		if (savedInstanceState != null) {
			this.post = savedInstanceState.getParcelable(STATE_POST);
			this.channel = model.getChannelWithCode(savedInstanceState.getString(STATE_EDITOR), savedInstanceState.getString(STATE_CHANNEL));
			this.pageNum = savedInstanceState.getInt(STATE_POS);
			this.nbPages = savedInstanceState.getInt(STATE_NB);
			this.showMore = savedInstanceState.getBoolean(STATE_MORE);
		} else {
			this.post = getArguments().getParcelable(STATE_POST);
			this.channel = model.getChannelWithCode(getArguments().getString(STATE_EDITOR), getArguments().getString(STATE_CHANNEL));
			this.pageNum = getArguments().getInt(STATE_POS);
			this.nbPages = getArguments().getInt(STATE_NB);
			this.showMore = getArguments().getBoolean(STATE_MORE);
		}

		// Falls back to the post's numeric channel id when the code lookup fails; an id of 0 means
		// no channel.
		if (channel == null && post != null && post.getChannelId() != 0) {
			channel = model.getChannelWithNum(post.getChannelId());
		}

		if (channel != null) {
			editor = model.getEditorOfChannel(channel);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = null;
		// If post, channel or editor is missing, v stays null, no view is shown and every view
		// field stays null, which the lifecycle methods check for.
		if (this.post != null && this.channel != null && this.editor != null) {
			v = inflater.inflate(R.layout.fragment_post, container, false);

			// Banner
			final View bannerParrent = v.findViewById(R.id.bannerParrent);
			final TextView bannerText = (TextView) v.findViewById(R.id.appName);
			final ImageView bannerView = (ImageView) v.findViewById(R.id.banner);
			Bitmap bitmap = null;
			final String banner = editor.getBanner();
			if (banner != null && banner.length() > 0) {
				// Tries the bundled asset first, using the 2x file at densities of 2.0 or more; an
				// IOException leaves bitmap null so the remote path below runs.
				try (InputStream is = getContext().getAssets().open("banners/"
							+ (getScreenDensity() >= 2.0 ? editor.getBanner2x() : editor.getBanner()))) {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
				} catch (Throwable e) {
					// Hard to know what throwable catch exception
					System.gc();
				}
			}
			if (bitmap != null) {
				bannerView.setImageBitmap(bitmap);
				bannerText.setText("");
				// The bar behind the banner takes the colour of the pixel at (1,1), so it blends
				// with the image edge.
				int color = bitmap.getPixel(1, 1);
				bannerParrent.setBackgroundColor(color);
			} else {
				// Load in async task
				bannerView.setImageBitmap(null);
				bannerText.setText(editor.getName());
				bannerParrent.setBackgroundColor(editor.getParseColor());
				// Meanwhile the editor name and colour are shown; note any density above 1.0 picks
				// the 2x file here, so at 1.5 the remote banner is 2x while the asset above would
				// have been 1x.
				if (banner != null && banner.length() > 0) {
					getImageLoader(getContext()).DisplayImage(
							model.getBannerFolderURL().concat(getScreenDensity() > 1.0 ? editor.getBanner2x() : editor.getBanner()), bannerView, false, new ImageLoader.Completion() {
								@Override
								public void onComplete(Bitmap bitmap) {
									// The load finishes asynchronously, so the views are only
									// touched while the fragment is still attached.
									if (bitmap != null && isAdded()) {
										bannerText.setText("");
										int color = bitmap.getPixel(1, 1);
										bannerParrent.setBackgroundColor(color);
									}
								}
							});
				}
			}

			// Titre
			final TextView catName = ((TextView) v.findViewById(R.id.catName));
			// With pageNum 2 and nbPages 5 this shows "3 / 5"; right-to-left layouts show "3 \ 5",
			// optionally with locale digits. A single page shows the channel name instead.
			if (nbPages > 1) {
				if (isRTL) {
					if (model.app.isUsingArabicNumbers()) {
						catName.setText(NumberFormat.getInstance().format(pageNum + 1) + " \\ " + NumberFormat.getInstance().format(nbPages));
					} else {
						catName.setText((pageNum + 1) + " \\ " + nbPages);
					}
				} else {
					catName.setText((pageNum + 1) + " / " + nbPages);
				}
			} else {
				if (channel != null) {
					catName.setText(channel.getPrintableName());
				} else {
					catName.setText("");
				}
			}


			// Bouton gauche
			final TextView leftButton = (TextView) v.findViewById(R.id.leftButton);
			// The left arrow is hidden on the first page.
			if (pageNum > 0) {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((PostPagerInterface) getActivity()).onClickLeftPost();
					}
				});
			} else {
				leftButton.setVisibility(View.GONE);
			}

			// Bouton droite
			final TextView rightButton = (TextView) v.findViewById(R.id.rightButton);
			// Hidden on the last page: pageNum 4 and nbPages 5 gives 4 < 4, false.
			if (pageNum < nbPages - 1) {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						((PostPagerInterface) getActivity()).onClickRightPost();
					}
				});
			} else {
				rightButton.setVisibility(View.GONE);
			}

			this.webView = (ObservableWebView) v.findViewById(R.id.webView);
			// Templates need JavaScript; setting a plain WebViewClient makes link clicks load
			// inside this WebView instead of handing them to another app.
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setSupportZoom(false);
			this.webView.setWebChromeClient(new WebChromeClient() {
			});
			this.webView.setWebViewClient(new WebViewClient() {
			});

			// Bouton retry
			retryButton = (TextView) v.findViewById(R.id.retryButton);
			retryButton.setVisibility(View.GONE);

			// Load Post
			if ((post.getTitle() == null || post.getTitle().equals("")) && post.getId() != 0) {
				requestPost();
			} else {
				loadPostInWebView();
			}
			
			// Bouton pour ouvrir l'article complet
			this.fullButton = (TextView) v.findViewById(R.id.full_button);
			
			// Bouton pour partager l'article complet
			this.shareButton = v.findViewById(R.id.share_button);
			
			// Bouton pour ouvrir la une
			this.moreButton = (TextView) v.findViewById(R.id.more_button);
			

			// Relies on the three button fields assigned just above.
			updateButtons();
		}

		return v;
	}

	/**
	 * On success the fetched post replaces the stub and the page is redrawn; on failure an alert
	 * appears and the retry button reissues the same request, which can repeat any number of
	 * times.
	 */
	private void requestPost() {
		if (post != null) {
			model.get_post_api(new Model.RequestHandler() {
				public void onComplete(int error, Object data) {
					if (isAdded()) {
						if (error == 0 && data != null) {
							post = (PressPost) data;
							loadPostInWebView();
							updateButtons();
							retryButton.setVisibility(View.GONE);
						} else {
							dialogAlert(R.string.error_loading_post_title, R.string.error_loading_post_text);
							retryButton.setVisibility(View.VISIBLE);
							retryButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									retryButton.setVisibility(View.GONE);
									requestPost();
								}
							});
						}
					}
				}
			}, post.getId());
		}
	}

	/**
	 * The full and share buttons appear only when the post has a non-empty link; video channels
	 * relabel the full button. Failures to start an activity are swallowed.
	 */
	private void updateButtons() {
		// Bouton pour ouvrir l'article complet
		if (post != null && post.getLink() != null && post.getLink().length() > 0) {
			fullButton.setVisibility(View.VISIBLE);
			if(channel != null && channel.getIsVideo()) {
				fullButton.setText(R.string.open_youtube);
			}
			fullButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getLink()));
						startActivity(browserIntent);
					} catch (Exception e) {
					}
				}
			});
		} else {
			fullButton.setVisibility(View.GONE);
		}

		// Bouton pour partager l'article complet
		if (post != null && post.getLink() != null && post.getLink().length() > 0) {
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
						shareIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());
						startActivity(Intent.createChooser(shareIntent, getString(R.string.msg_partage)));
					} catch (Exception e) {
					}
				}
			});
		} else {
			shareButton.setVisibility(View.GONE);
		}

		// Bouton pour ouvrir la une
		if (showMore && (channel != null || editor != null)) {
			moreButton.setVisibility(View.VISIBLE);
			if (channel != null && channel.getIsVideo()) {
				moreButton.setText(R.string.more_videos);
			}
			moreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (isAdded()) {
						Intent intent = new Intent(getActivity(), ChannelActivity.class);
						if (channel != null) {
							intent.putExtra("editor", channel.getEditor());
							intent.putExtra("channel", channel.getIdent());
						} else {
							intent.putExtra("editor", editor.getIdent());
						}
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.activity_scale_get_in, R.anim.activity_scale_get_out);
					}
				}
			});
		} else {
			moreButton.setVisibility(View.GONE);
		}
	}

	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Clears the scroll callback and destroys the WebView, then nulls the field so onResume,
		// onPause and fragmentBecomeHidden skip it.
		if (this.webView != null) {
			this.webView.setOnScrollChangedCallback(null);
			try {
				this.webView.destroy();
			} catch (Exception e) {
			} catch (Throwable e) {
			}
			this.webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.webView != null) {
			// pauseTimers pauses timers for every WebView in the process, so resuming undoes it
			// for the other pages too.
			this.webView.resumeTimers();
			this.webView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (this.webView != null) {
			// When the activity is finishing, the page is replaced by a blank one to stop its
			// content, instead of being paused.
			if (isAdded() && getActivity().isFinishing()) {
				this.webView.loadUrl("about:blank");
			} else {
				this.webView.onPause();
				this.webView.pauseTimers();
			}
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The channel base URL lets relative links and images in the post resolve; any error is
	 * swallowed and leaves the previous page shown.
	 */
	private void loadPostInWebView() {
		try {
			String html = readAndFormatTextFromResource();
			this.webView.loadDataWithBaseURL(channel != null ? channel.getBase_url() : "", html, "text/html", "UTF-8", null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fills the template by plain string replacement; any placeholder that is not replaced stays
	 * an HTML comment and renders as nothing.
	 */
	private String readAndFormatTextFromResource() {
		if (post == null) {
			return "";
		}
		String datePost = model.getFormattedDate(post);
		String titre = post.getTitle();
		String img = post.getImg();
		String content = post.getContent();
		String link = post.getLink();
		
		
		// The header image is dropped when the body already contains its URL, so it is not shown
		// twice.
		if (content.contains(img)) {
			img = "";
		}
		if (img != null && img.length() > 0) {
			// Channels that cache images use the model's URL for the image, falling back to the
			// post's own image when that is empty.
			if(channel.getIsCacheImg()) {
				img = model.getURLOfImageOfPostOfChannelWithFormat(post, channel, "");
				if (img == null || img.length() == 0) {
					img = post.getImg();
				}	
			}
		}
		String theme = channel.getEditorObj().getColor();

		String lang = channel.getLang();
		// Only the channel language "ar" counts as right-to-left here; this local is separate from
		// the isRTL used for the page counter.
		boolean isRTL = "ar".equals(lang);
		String html = "";
				
		// The video template gets a fixed 100% by 240 player, the id taken from the post link, and
		// top padding of 90 with no bottom padding.
		if(channel.getIsVideo()) {
			// Videos
			html = JSONDataTools.readFileFromResource(model.getAppContext(), R.raw.video);
			html = html.replace("<!--width-->", "100%");
			html = html.replace("<!--height-->", "240");
			html = html.replace("<!--id-->", post.getVideoIdFromLink());
			html = html.replace("<!--date-->", datePost);
			html = html.replace("<!--titre-->", titre);
			html = html.replace("<!--align-->", isRTL ? "right" : "left");
			if (isRTL) {
				html = html.replace("<!--arti-date-size-->", "15px");
				html = html.replace("<!--arti-titre-size-->", "20px");
			} else {
				html = html.replace("<!--arti-date-size-->", "13px");
				html = html.replace("<!--arti-titre-size-->", "16px");
			}
			html = html.replace("<!--source-->", editor.getName());
			html = html.replace("<!--year-->", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
			html = html.replace("<!--paddingTop-->", String.valueOf(90));
			html = html.replace("<!--paddingBottom-->", String.valueOf(0));
		} else {
			// Articles
			html = JSONDataTools.readFileFromResource(model.getAppContext(), R.raw.article);
			html = html.replace("<!--font-face-->", "");
			html = html.replace("<!--font-familly-->", "");
			html = html.replace("<!--date-->", datePost);
			html = html.replace("<!--titre-->", titre);
			html = html.replace("<!--img-->", img);

			// An empty body is replaced by a centred grey note in the channel language, with
			// English as the default.
			if (content.equals("")) {
				String contentmsg = "Summary is not available";
				if(lang.equals("ar")) {
					contentmsg = "الملخص غير متوفر";
				} else if(lang.equals("fr")) {
					contentmsg = "Le résumé n'est pas disponible";
				}
				content = "<div style=\"text-align:center;font-size:14px;font-weight:normal;color:#AAA;margin-top:20px;margin-bottom:20px;\">" + contentmsg + "</div>";
			}
			html = html.replace("<!--paddingTop-->", String.valueOf(90));
			html = html.replace("<!--body-->", content);
			html = html.replace("<!--link-->", link);
			html = html.replace("<!--color-->", theme);
			// The align placeholder is filled only for Arabic posts with a link; for others it
			// stays an empty comment.
			if (link.length() > 0) {
				if(lang.equals("ar")) {
					html = html.replace("<!--align-->", "right");
				} else if(lang.equals("fr")) {
				}
			}
			
			// The screen_type resource picks sizes: "normal" screens get the smaller set, any
			// other value the larger, and right-to-left text is sized up in both.
			if (getString(R.string.screen_type).equals("normal")) {
				if (isRTL) {
					html = html.replace("<!--font-size-->", "20px");
					html = html.replace("<!--arti-date-size-->", "15px");
					html = html.replace("<!--arti-titre-size-->", "20px");
					html = html.replace("<!--arti-link-size-->", "19px");
				} else {
					html = html.replace("<!--font-size-->", "15px");
					html = html.replace("<!--arti-date-size-->", "13px");
					html = html.replace("<!--arti-titre-size-->", "16px");
					html = html.replace("<!--arti-link-size-->", "15px");
				}
			} else {
				if (isRTL) {
					html = html.replace("<!--font-size-->", "24px");
					html = html.replace("<!--arti-date-size-->", "19px");
					html = html.replace("<!--arti-titre-size-->", "24px");
					html = html.replace("<!--arti-link-size-->", "23px");
				} else {
					html = html.replace("<!--font-size-->", "20px");
					html = html.replace("<!--arti-date-size-->", "15px");
					html = html.replace("<!--arti-titre-size-->", "20px");
					html = html.replace("<!--arti-link-size-->", "19px");
				}
			}
			html = html.replace("<!--source-->", editor.getName());
			html = html.replace("<!--year-->", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
			html = html.replace("<!--paddingBottom-->", String.valueOf(45));
		}

		return html;
	}

	public void fragmentBecomeVisible() {
	}

	/**
	 * Scrolls back to the top so the page starts at its head when shown again.
	 */
	public void fragmentBecomeHidden() {
		if (this.webView != null) {
			this.webView.scrollTo(0, 0);
		}
	}

	/**
	 * Created lazily once and reused for this fragment's banner loads.
	 */
	private ImageLoader getImageLoader(Context context) {
		if (this.imageLoader == null) {
			this.imageLoader = new ImageLoader(context);
		}
		return imageLoader;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putParcelable(STATE_POST, post);
		state.putString(STATE_EDITOR, channel != null ? channel.getEditor() : null);
		state.putString(STATE_CHANNEL, channel != null ? channel.getIdent() : null);
		state.putInt(STATE_POS, pageNum);
		state.putInt(STATE_NB, nbPages);
		state.putBoolean(STATE_MORE, showMore);
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Reacts only to a change; when a video page is hidden it is reloaded from the template,
		// replacing the running player.
		if (menuVisible != fragmentVisible) {
			fragmentVisible = menuVisible;
			if (!menuVisible) {
				if (channel != null && channel.getIsVideo() && isAdded()) {
					loadPostInWebView();
				}
			}
		}
	}
}
