package com.torlano.library.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressChannel;
import com.torlano.library.model.PressEditor;
import com.torlano.library.model.PressPost;
import com.torlano.library.tools.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ChannelFragmentTablet extends ParentFragment {
	private static final String STATE_EDITOR = "editor";
	private static final String STATE_CHANNEL = "channel";
	private static final String STATE_POS = "pos";
	private static final String STATE_NB = "nb";

	private static final int BASE_ID = 1000;
	private static final int SETUP_ID = 2000;
	private static final int PUB_ID = 2001;

	private static class BlocInfo {
		public PressPost post;
		public int position;
		public int estimatedHeight;
	}

	private static class ImageViewInfo {
		public String url;		// chemin vers image
		public boolean imageRequested;	// image en cours de téléchargement ?
	}

	private PressEditor editor;
	private PressChannel channel;
	private ArrayList<PressPost> posts;
	private int pageNum;
	private int nbPages;
	private ArrayList<RelativeLayout> blocs;
	private ArrayList<ImageView> images;
	private AdView adViewBloc;
	private ScrollView scroll;
	private RelativeLayout content;
	private TextView emptyText;
	private int lastScrollY;
	/** Removed from the window's observer when the view is destroyed. */
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	private int lastNbCol = 0;
	private View.OnClickListener blocOnClickListenener;
	private ImageLoader imageLoader;
	private boolean fragmentVisible = false;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Instanciation du fragment.
	 * @param editor Code de l'éditeur
	 * @param channel Code de la catégorie
	 * @param pos 		Numéro de page = numéro d'onglet
	 * @param nb		Nombre total de pages
	 * @return Le fragment
	 */
	public static ChannelFragmentTablet newInstance(String editor, String channel, int pos, int nb) {
		ChannelFragmentTablet d = new ChannelFragmentTablet();
		Bundle args = new Bundle();
		args.putString(STATE_EDITOR, editor);
		args.putString(STATE_CHANNEL, channel);
		args.putInt(STATE_POS, pos);
		args.putInt(STATE_NB, nb);
		d.setArguments(args);
		return d;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!model.isLoaded()) {
			model.waitUntilLoaded();
		}

		String editorIdent;
		String channelIdent;

		if (savedInstanceState != null) {
			editorIdent = savedInstanceState.getString(STATE_EDITOR);
			channelIdent = savedInstanceState.getString(STATE_CHANNEL);
			pageNum = savedInstanceState.getInt(STATE_POS);
			nbPages = savedInstanceState.getInt(STATE_NB);
		} else {
			editorIdent = getArguments().getString(STATE_EDITOR);
			channelIdent = getArguments().getString(STATE_CHANNEL);
			pageNum = getArguments().getInt(STATE_POS);
			nbPages = getArguments().getInt(STATE_NB);
		}
		channel = model.getChannelWithCode(editorIdent, channelIdent);
		editor = model.getEditorWithCode(editorIdent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// si on n'a pas la catégorie ou l'éditeur on ne montre rien
		if (channel == null || editor == null) return null;

		final View v = inflater.inflate(R.layout.fragment_channel_tablet, container, false);

		scroll = (ScrollView) v.findViewById(R.id.main_scroll);
		content = (RelativeLayout) v.findViewById(R.id.news_content);

		// récupère les articles
		posts = model.getPostsOfChannel(channel);

		// clic sur un bloc
		blocOnClickListenener = new View.OnClickListener() {
			public void onClick(View v) {
				BlocInfo bi = (BlocInfo)v.getTag();
				if (bi != null && bi.post != null) {
					// affiche l'article d'un coup
					((ChannelActivity)getActivity()).presentPostPager(posts, channel, bi.position, false);
				}
			}
		};

		// affiche les blocs en différé
		scroll.postDelayed(new Runnable() {
			public void run() {
				if (ChannelFragmentTablet.this.isAdded()) {
					addPostBlocs();
					if (fragmentVisible) updateBlocImagesAsync();
					// mets le texte vide à vide/visible
					emptyText.setText(channel.getIsVideo() ? R.string.aucune_video : R.string.aucun_article);
					emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
				}
			}
		}, 100);

		emptyText = (TextView) v.findViewById(R.id.empty_text);

		// dernière position de scroll (si restauration)
		if (savedInstanceState != null) {
			lastScrollY = savedInstanceState.getInt("lastScrollY", 0);
		}

		// défile si on le doit
		if (lastScrollY > 0) {
			scroll.scrollTo(0, lastScrollY);
		}

		final float density = getScreenDensity();
		// ajoute l'écouteur
		scroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged() {
				int scrollY = scroll.getScrollY();
				// Images are checked only after a move of more than 20 dp since the last check.
				// This reduces the work per scroll event.
				if (Math.abs(scrollY - lastScrollY) > (int)(20.0f * density)) {
					// 20 dp de bougé
					updateBlocImages();
					lastScrollY = scrollY;
				}
			}
		});


		// banniere
		final View bannerParrent = v.findViewById(R.id.bannerParrent);
		final TextView bannerText = (TextView)v.findViewById(R.id.appName);
		final ImageView bannerView = (ImageView)v.findViewById(R.id.banner);

		Bitmap b = null;
		String bname = editor.getBanner();
		if (bname != null && bname.length() > 0) {
			// The banner is first read from the bundled assets. A decode failure, including out of
			// memory, falls back to the editor name and colour and then to a network load.
			try (InputStream is = getContext().getAssets().open("banners/" + editor.getBanner2x())) {
				b = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
			} catch (Throwable e) {
				System.gc();
			}
		}

		if (b != null) {
			bannerView.setImageBitmap(b);
			bannerText.setText("");
			// The background is taken from pixel (1, 1) of the banner, so the header around the
			// image matches its edge colour.
			int col = b.getPixel(1, 1);
			bannerParrent.setBackgroundColor(col);
		} else {
			bannerView.setImageBitmap(null);
			bannerText.setText(editor.getName());
			bannerParrent.setBackgroundColor(editor.getParseColor());
			// charge l'éventuelle image
			if (bname != null && bname.length() > 0) {
				if (imageLoader == null) {
					imageLoader = new ImageLoader(getContext());
				}
				imageLoader.DisplayImage(model.getBannerFolderURL().concat(editor.getBanner2x()), bannerView, false, new ImageLoader.Completion() {
					public void onComplete(Bitmap b) {
						if (b != null && isAdded()) {
							bannerText.setText("");
							int col = b.getPixel(1, 1);
							bannerParrent.setBackgroundColor(col);
						}
					}
				});
			}
		}

		// nom de la catégorie
		TextView catName = (TextView) v.findViewById(R.id.catName);
		catName.setText(channel.getPrintableName());

		// navigation
		final ArrayList<PressChannel> listChannels = model.getChannelsOfEditor(editor);

		// gauche
		final TextView leftArrow = (TextView) v.findViewById(R.id.leftArrow);
		final TextView leftTitle = (TextView) v.findViewById(R.id.leftTitle);
		// The left link appears only when a previous page exists, and the right link only when
		// pageNum < nbPages - 1. A title is left empty if the channel list is shorter than
		// nbPages.
		if (pageNum > 0) {
			if (listChannels == null || pageNum - 1 >= listChannels.size()) {
				leftTitle.setText("");
			} else {
				leftTitle.setText(listChannels.get(pageNum - 1).getPrintableName());
			}
			View.OnClickListener l = new View.OnClickListener() {
				public void onClick(View v) {
					((ChannelActivity) getActivity()).onClickLeftButton(v);
				}
			};
			leftArrow.setOnClickListener(l);
			leftTitle.setOnClickListener(l);
		} else {
			leftArrow.setVisibility(View.GONE);
			leftTitle.setVisibility(View.GONE);
		}

		final TextView rightArrow = (TextView) v.findViewById(R.id.rightArrow);
		final TextView rightTitle = (TextView) v.findViewById(R.id.rightTitle);
		if (pageNum < nbPages - 1) {
			if (listChannels == null || pageNum + 1 >= listChannels.size()) {
				rightTitle.setText("");
			} else {
				rightTitle.setText(listChannels.get(pageNum + 1).getPrintableName());
			}
			View.OnClickListener l = new View.OnClickListener() {
				public void onClick(View v) {
					((ChannelActivity) getActivity()).onClickRightButton(v);
				}
			};
			rightArrow.setOnClickListener(l);
			rightTitle.setOnClickListener(l);
		} else {
			rightArrow.setVisibility(View.GONE);
			rightTitle.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		if (scroll != null) {
			scroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		}
		if (adViewBloc != null) {
			adViewBloc.setAdListener(null);
			RelativeLayout parent =  (RelativeLayout)adViewBloc.getParent();
			if (parent != null) parent.removeView(adViewBloc);
			adViewBloc.destroy();
			adViewBloc = null;
		}
		lastNbCol = 0;
		super.onDestroyView();
	}

	/**
	 * Demander le flux pour ce canal
	 */
	private void requestPosts() {
		model.get_channel_posts_api(new Model.RequestHandler() {
			public void onComplete(int error, Object data) {
				if (ChannelFragmentTablet.this.isAdded()) {
					if (error == 0 && data != null) {
						posts = (ArrayList<PressPost>) data;
						removeBlocs();
						addPostBlocs();
						if (fragmentVisible) updateBlocImagesAsync();
					}
					emptyText.setVisibility(posts != null && posts.size() > 0 ? View.GONE : View.VISIBLE);
				}
			}
		}, channel);
	}

	/**
	 * Ajoute les blocs des articles
	 */
	@SuppressLint({"NewApi", "InflateParams"})
	void addPostBlocs() {
		boolean firstInCol;
		blocs = new ArrayList<>();
		images = new ArrayList<>();

		int colWidth = 300;
		int w = getScreenWidthInPoints();
		if (w == 600) {
			colWidth = 280;
		}
		float density = getScreenDensity();

		// on mets le maximum de blocs dans la zone
		int nbCol = w / colWidth;
		// le padding qui restera en dp
		int padding = (w - nbCol*colWidth) / (nbCol + 1);

		// lastId holds, per column, the view id of the lowest bloc so far; 0 means the column is
		// still empty and the next bloc is anchored to the parent top.
		int lastId[] = new int[nbCol];
		int colHeight[] = new int[nbCol];		// la hauteur des blocs de chaque colonne
		for (int i = 0; i < nbCol; i++) {
			lastId[i] = 0;		// 0 au début, une vue crée ensiute
			colHeight[i] = 0;
		}

		RelativeLayout.LayoutParams lp;
		for (int i = 0; i < posts.size(); i++) {
			RelativeLayout fullView;
			RelativeLayout view;

			// cherche la colonne la plus courte
			int chosen = 0;
			int col = 9999;
			for (int j = 0; j < nbCol; j++) {
				if (colHeight[j] < col) {
					chosen = j;
					col = colHeight[j];
				}
			}
			col = chosen;

			// bloc
			PressPost post = posts.get(i);
			boolean isArabic = "ar".equals(channel.getLang());
			int estimatedHeight;
			// Estimated heights (50, 180, 100) only drive column choice; the real height comes
			// from the inflated layout.
			if (post.getImg().length() == 0) {
				fullView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_post_text_only_tablet, null);
				estimatedHeight = 50;
			} else if (post.getWidth() >= 240) {
				fullView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_post_image_large_tablet, null);
				estimatedHeight = 180;
			} else {
				if (isArabic) {
					fullView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_post_image_right_tablet, null);
				} else {
					fullView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_post_image_left_tablet, null);
				}
				estimatedHeight = 100;
			}
			view = (RelativeLayout)fullView.findViewById(R.id.item_news);

			// Ids start at BASE_ID so that post blocs (1000 and up) stay below SETUP_ID and PUB_ID
			// as long as there are fewer than 1000 posts; updateBlocs tells blocs apart by these
			// ids.
			view.setId(i + BASE_ID);
			view.setOnClickListener(blocOnClickListenener);

			// stocke la position dans le tag du bloc
			BlocInfo bi = new BlocInfo();
			bi.post = post;
			bi.position = i;

			// image
			if (post.getImg().length() > 0) {
				ImageView img = (ImageView) view.findViewById(R.id.item_news_img);
				// code pour gerer l'image chargée ou pas
				ImageViewInfo ii = new ImageViewInfo();
				ii.url = post.getImg();		// on garde le lien
				img.setTag(ii);
				images.add(img);
			}

			// la date
			TextView date = (TextView) view.findViewById(R.id.item_news_date);
			date.setText(model.getFormattedDate(post));

			// le titre
			TextView title = (TextView) view.findViewById(R.id.item_news_title);
			title.setText(post.getTitle());

			if (isArabic) {
				date.setGravity(Gravity.RIGHT);
				title.setGravity(Gravity.RIGHT);
			}

			// le logo vidéo
			ImageView play = (ImageView) view.findViewById(R.id.item_news_play);
			if (play != null) {
				if (channel.getIsVideo()) {
					play.setVisibility(View.VISIBLE);
					play.setImageResource(R.drawable.play);
					ViewCompat.setAlpha(play, 0.5f);
				} else {
					play.setVisibility(View.GONE);
					play.setImageBitmap(null);
				}
			}

			lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
			if (isRTL) {
				lp.setMargins(0, (int)(density * 10.0f), (int) (padding * density), 0);
			} else {
				lp.setMargins((int) (padding * density), (int) (density * 10.0f), 0, 0);
			}
			lp.width = (int)(colWidth*density);
			if (lastId[col] == 0) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				lp.addRule(RelativeLayout.BELOW, lastId[col]);
			}
			// A bloc is placed beside the last bloc of the previous column, so that column must
			// already hold a bloc. The shortest-column choice fills columns left to right first,
			// which ensures this.
			if (col > 0) {
				lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
			}

			// détache la vue pour ajouter le bloc
			fullView.removeView(view);

			content.addView(view, lp);

			bi.estimatedHeight = estimatedHeight;		// la hauteur de base pour maj
			view.setTag(bi);			// associe l'objet qui contient les infos

			blocs.add(view);			// pour retrouver ensuite

			// Read before lastId[col] is overwritten, since it tells whether this bloc opened the
			// column.
			firstInCol = lastId[col] == 0;		// si premier bloc de la colonne

			lastId[col] = i + BASE_ID;
			colHeight[col] += estimatedHeight;	// ajoute la hauteur pour la suite


			// place le bloc setup ?
			if (nbCol > 1 && col == nbCol - 2 && firstInCol) {
				// premier bloc de la colonne de l'avant dernière colonne, et grille
				fullView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_post_setup_tablet, null);
				view = (RelativeLayout)fullView.findViewById(R.id.item_news);
				view.setId(SETUP_ID);
				estimatedHeight = 100;
				col = nbCol - 1;	// dernière col

				ImageView favorite_button = (ImageView)view.findViewById(R.id.favorite_button);
				final TextView favorite_text = (TextView)view.findViewById(R.id.favorite_text);
				final ImageView push_button = (ImageView)view.findViewById(R.id.push_button);
				final TextView push_text = (TextView)view.findViewById(R.id.push_text);
				favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
				push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
				ViewCompat.setAlpha(push_button, channel.getIsFavori() ? 1.0f : 0.5f);
				ViewCompat.setAlpha(push_text, channel.getIsFavori() ? 1.0f : 0.5f);

				// écouteurs
				View.OnClickListener a = new View.OnClickListener() {
					public void onClick(View v) {
						if (channel.getIsFavori()) {
							// on retire les favoris / push
							model.remove_channel_push_api(channel);
							model.removeChannelAsFavorite(channel);
						} else {
							// on ajoute les favoris / push
							model.add_channel_push_api(channel);
							model.addChannelAsFavorite(channel);
						}
						// prévient l'activité du changement
						((ChannelActivity)getActivity()).didChangeSelection();
						favorite_button.setImageResource(channel.getIsFavori() ? R.drawable.circle_yes : R.drawable.circle_empty);
						push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
						ViewCompat.setAlpha(push_button, channel.getIsFavori() ? 1.0f : 0.5f);
						ViewCompat.setAlpha(push_text, channel.getIsFavori() ? 1.0f : 0.5f);
					}
				};
				favorite_button.setOnClickListener(a);
				favorite_text.setOnClickListener(a);

				a = new View.OnClickListener() {
					public void onClick(View v) {
						// Push can be toggled only while the channel is a favourite. Otherwise the
						// click only refreshes the icon.
						if (channel.getIsFavori()) {
							if (channel.getNoPush()) {
								model.add_channel_push_api(channel);
								model.setNoPushForChannel(channel, false);
							} else {
								model.remove_channel_push_api(channel);
								model.setNoPushForChannel(channel, true);
							}
						}
						push_button.setImageResource(channel.getNoPush() ? R.drawable.circle_no : R.drawable.circle_empty);
					}
				};
				push_button.setOnClickListener(a);
				push_text.setOnClickListener(a);

				// on ajoute le bloc
				lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				if (isRTL) {
					lp.setMargins(0, (int) (density * 10.0f), (int) (padding * density), 0);
				} else {
					lp.setMargins((int) (padding * density), (int) (density * 10.0f), 0, 0);
				}
				lp.width = (int) (colWidth * density);
				if (lastId[col] == 0) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else {
					lp.addRule(RelativeLayout.BELOW, lastId[col]);
				}
				if (col > 0) {
					lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
				}

				// détache la vue pour ajouter le bloc
				fullView.removeView(view);

				content.addView(view, lp);

				// même traitement qu'un bloc
				BlocInfo bi2 = new BlocInfo();
				bi2.estimatedHeight = estimatedHeight;		// la hauteur de base pour maj
				view.setTag(bi2);			// associe l'objet qui contient les infos
				blocs.add(view);			// pour retrouver ensuite
				lastId[col] = view.getId();
				colHeight[col] += estimatedHeight;	// ajoute la hauteur pour la suite

				// si tablette, on ajoute les pubs en dessous
				// The pub bloc exists only on devices whose smallest width exceeds 600 dp, so
				// getAdBloc may return null.
				if (getSmallestWidthInPoints() > 600) {
					fullView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_post_pub_tablet, null);
					view = (RelativeLayout)fullView.findViewById(R.id.item_news);
					view.setId(PUB_ID);
					estimatedHeight = 250;
					col = nbCol - 1;	// dernière col

					// on ajoute le bloc
					lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
					if (isRTL) {
						lp.setMargins(0, (int) (density * 10.0f), (int) (padding * density), 0);
					} else {
						lp.setMargins((int) (padding * density), (int) (density * 10.0f), 0, 0);
					}
					lp.width = (int) (colWidth * density);
					if (lastId[col] == 0) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					} else {
						lp.addRule(RelativeLayout.BELOW, lastId[col]);
					}
					if (col > 0) {
						lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
					}

					// détache la vue pour ajouter le bloc
					fullView.removeView(view);

					content.addView(view, lp);

					// même traitement qu'un bloc
					BlocInfo bi3 = new BlocInfo();
					bi3.estimatedHeight = estimatedHeight;		// la hauteur de base pour maj
					view.setTag(bi3);			// associe l'objet qui contient les infos
					blocs.add(view);			// pour retrouver ensuite
					lastId[col] = view.getId();
					colHeight[col] += estimatedHeight;	// ajoute la hauteur pour la suite

					// ajoute la pub si nécessaire
					if (adViewBloc == null) {
						requestAdMobBloc();
					}
				}
			}
		}

		// This records the column count that updateBlocs compares against, to skip relayout when
		// it has not changed.
		lastNbCol = nbCol;

		// ajoute le padding basse (celle-ci est là en dp
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
				content.getPaddingRight(), (int) ((((ChannelActivity)getActivity()).getAdmobHeight()+10)* getScreenDensity()));

		System.gc();
	}

	/**
	 * Appelé quand les blocs doivent se mettre à jour pour une nouvelle taille
	 */
	@SuppressLint("NewApi")
	void updateBlocs() {
		if (blocs == null) return;

		int colWidth = 300;
		int w = getScreenWidthInPoints();
		if (w == 600) {
			colWidth = 280;
		}
		float density = getScreenDensity();

		// on mets le maximum de blocs dans la zone
		int nbCol = w / colWidth;

		// si le nombre de colonnes a changé
		if (nbCol == lastNbCol) return;

		// le padding qui restera en dp
		int padding = (w - nbCol*colWidth)/(nbCol + 1);

		int lastId[] = new int[nbCol];
		int colHeight[] = new int[nbCol];		// la hauteur des blocs de chaque colonne
		for (int i = 0; i < nbCol; i++) {
			lastId[i] = 0;		// 0 au début, une vue crée ensiute
			colHeight[i] = 0;
		}

		// cherche les blocs pour savoir s'il y en a
		RelativeLayout.LayoutParams lp;
		int blocSetup = -1;
		int blocPub = -1;
		// The setup and pub blocs are found by their fixed ids; they are then skipped in the main
		// pass and placed only when addSetupBloc triggers.
		for (int i = 0; i < blocs.size(); i++) {
			int id = blocs.get(i).getId();
			if (id == SETUP_ID) blocSetup = i;
			else if (id == PUB_ID) blocPub = i;
		}

		for (int i = 0; i < blocs.size(); i++) {
			boolean firstInCol;
			RelativeLayout view;
			BlocInfo bi;

			// cherche la colonne la plus courte
			int chosen = 0;
			int col = 9999;
			for (int j = 0; j < nbCol; j++) {
				if (colHeight[j] < col) {
					chosen = j;
					col = colHeight[j];
				}
			}
			col = chosen;

			boolean addSetupBloc = false;
			int id = blocs.get(i).getId();
			if (id != SETUP_ID && id != PUB_ID) {
				// bloc
				view = blocs.get(i);
				bi = (BlocInfo) view.getTag();
				int estimatedHeight = bi != null ? bi.estimatedHeight : 50;

				lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				if (isRTL) {
					lp.setMargins(0, (int) (density * 10.0f), (int) (padding * density), 0);
				} else {
					lp.setMargins((int) (padding * density), (int) (density * 10.0f), 0, 0);
				}
				lp.width = (int) (colWidth * density);
				// removeRule exists only from API 17. Older releases clear a rule by adding it
				// with anchor 0, which is why "NewApi" is suppressed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp.removeRule(RelativeLayout.BELOW);
					// Only the side rule for the current direction is cleared, so the rule set
					// must match the one addPostBlocs used.
					lp.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					lp.addRule(RelativeLayout.BELOW, 0);
					lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
				}
				if (lastId[col] == 0) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else {
					lp.addRule(RelativeLayout.BELOW, lastId[col]);
				}
				if (col > 0) {
					lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
				}

				firstInCol = lastId[col] == 0;		// si premier bloc de la colonne

				// place le bloc setup ?
				addSetupBloc = nbCol > 1 && col == nbCol - 2 && firstInCol;

				view.setLayoutParams(lp);			// applique

				// Blocs are revisited in their original order, so each anchor id already has its
				// new position when a later bloc refers to it.
				lastId[col] = view.getId();
				colHeight[col] += estimatedHeight;	// ajoute la hauteur pour la suite
			}

			if (addSetupBloc) {
				// bloc setup
				if (blocSetup != -1) {
					int estimatedHeight = 100;
					col = nbCol - 1;	// dernière col
					view = blocs.get(blocSetup);
					lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
					if (isRTL) {
						lp.setMargins(0, (int) (density * 10.0f), (int) (padding * density), 0);
					} else {
						lp.setMargins((int) (padding * density), (int) (density * 10.0f), 0, 0);
					}
					lp.width = (int)(colWidth*density);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.removeRule(RelativeLayout.BELOW);
						lp.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
					} else {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						lp.addRule(RelativeLayout.BELOW, 0);
						lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
					}
					if (lastId[col] == 0) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					} else {
						lp.addRule(RelativeLayout.BELOW, lastId[col]);
					}
					if (col > 0) {
						lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
					}
					view.setLayoutParams(lp);			// applique
					lastId[col] = view.getId();
					colHeight[col] += estimatedHeight;	// ajoute la hauteur pour la suite
				}
				// pub
				if (blocPub != -1) {
					int estimatedHeight = 250;
					col = nbCol - 1;	// dernière col
					view = blocs.get(blocPub);
					lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
					if (isRTL) {
						lp.setMargins(0, (int) (density * 10.0f), (int) (padding * density), 0);
					} else {
						lp.setMargins((int) (padding * density), (int) (density * 10.0f), 0, 0);
					}
					lp.width = (int)(colWidth*density);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.removeRule(RelativeLayout.BELOW);
						lp.removeRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF);
					} else {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						lp.addRule(RelativeLayout.BELOW, 0);
						lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, 0);
					}
					if (lastId[col] == 0) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					} else {
						lp.addRule(RelativeLayout.BELOW, lastId[col]);
					}
					if (col > 0) {
						lp.addRule(isRTL ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF, lastId[col - 1]);
					}
					view.setLayoutParams(lp);			// applique
					lastId[col] = view.getId();
					colHeight[col] += estimatedHeight;	// ajoute la hauteur pour la suite
				}
			}
		}

		lastNbCol = nbCol;

		// ajoute le padding basse (celle-ci est là en dp
		content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
					content.getPaddingRight(), (int) ((((ChannelActivity)getActivity()).getAdmobHeight()+10)* getScreenDensity()));
	}

	// supprime les blocs
	void removeBlocs() {
		if (adViewBloc != null) {
			adViewBloc.setAdListener(null);
			RelativeLayout parent = (RelativeLayout) adViewBloc.getParent();
			if (parent != null) {
				parent.removeView(adViewBloc);
			}
			adViewBloc.destroy();
			adViewBloc = null;
		}
		// supprime les blocs
		if (blocs != null) {
			for (int i = 0; i < blocs.size(); i++) {
				RelativeLayout view = blocs.get(i);
				// détache le bloc
				ViewGroup parent = (ViewGroup)view.getParent();
				// Assumes every bloc is still attached. removeView on a null parent would throw.
				parent.removeView(view);
			}
		}
		// Nulling these lists makes updateBlocs and updateBlocImages return early until
		// addPostBlocs rebuilds them.
		blocs = null;
		images = null;
	}

	/**
	 * Retourne la position d'une vue dans une autre
	 * @param myView la vue
	 * @param parentView la vue où elle est
	 * @return Sa position Y
	 */
	private int getTopInView(View myView, View parentView) {
		if (myView == parentView) {
			return 0;
		} else if (myView.getParent() == myView.getRootView()) {
			return myView.getTop();
		} else {
			return myView.getTop() + getTopInView((View) myView.getParent(), parentView);
		}
	}

	/**
	 * Manager les images dans le scroll avec délai
	 */
	private void updateBlocImagesAsync() {
		if (scroll != null) {
			// Delayed by 100 ms so that the blocs added just before have been laid out and have
			// real heights and positions.
			scroll.postDelayed(new Runnable() {
				public void run() {
					if (ChannelFragmentTablet.this.isAdded()) {
						updateBlocImages();
					}
				}
			}, 100);
		}
	}

	/**
	 * Manager les images dans le scroll
	 */
	private void updateBlocImages() {
		if (images == null) return;

		// récupère les positions actuelles des images dans le scroll
		int y = scroll.getScrollY();			// position du scroll
		int h = scroll.getHeight();			// hauteur du scroll
		for (int i = 0; i < images.size(); i++) {
			ImageView iv = images.get(i);
			int top = getTopInView(iv, scroll);
			int bot = top + iv.getHeight();			// position dans le scroll

			ImageViewInfo vi = (ImageViewInfo)iv.getTag();
			if (vi != null && vi.url != null && vi.url.length() > 0) {
				// visible ? on lance le téléchargement
				if (((bot > y && bot < y + h) || (top > y && top < y + h)) &&
						!vi.imageRequested) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader(getContext());
					}
					imageLoader.DisplayImage(vi.url, iv, true, null);
					vi.imageRequested = true;
				}
			}
		}
	}

	void removeBlocImages() {
		// supprime les images des blocs
		if (images != null) {
			for (int i = 0; i < images.size(); i++) {
				ImageView iv = images.get(i);
				if (iv != null) {
					iv.setImageBitmap(null);
					ImageViewInfo vi = (ImageViewInfo)iv.getTag();
					if (vi != null) {
						vi.imageRequested = false;
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Posts are fetched for a page with a view, when there are none yet or the model says they
		// are stale. The result replaces all blocs through removeBlocs and addPostBlocs.
		if (getView() != null && (posts == null || posts.size() == 0 || model.shouldReloadPostsOfChannel(channel))) {
			requestPosts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adViewBloc != null) adViewBloc.resume();
	}

	@Override
	public void onPause() {
		if (adViewBloc != null) adViewBloc.pause();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Posted so that the scroll view has its new width before the column count is recomputed.
		scroll.post(new Runnable() {
			public void run() {
				// The old column count is captured before updateBlocs overwrites lastNbCol.
				int tmpNbCol = lastNbCol;
				updateBlocs();
				if (lastScrollY > 0 && lastNbCol > 0) {
					// Scroll position is scaled by the column ratio, since content height grows as
					// columns shrink; e.g. 1200 px with 3 columns going to 2 gives 1200 * 3 / 2 =
					// 1800 px.
					lastScrollY = lastScrollY * tmpNbCol / lastNbCol;
					scroll.scrollTo(0, lastScrollY);
				}
				if (fragmentVisible) updateBlocImagesAsync();
			}
		});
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

	public void scrollTop() {
		if (scroll != null) {
			scroll.scrollTo(0, 0);
		}
	}

	public void fragmentBecomeVisible() {
		// le fragment apparaît
		updateBlocImagesAsync();
	}

	public void fragmentBecomeHidden() {
		// le fragment disparaît
		// on force le scroll à être en haut au retour
		scrollTop();
		removeBlocImages();
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		// Menu visibility is used as a signal that this page is the one shown in the pager, and
		// image loading is skipped while it is hidden.
		if (visible != fragmentVisible) {
			fragmentVisible = visible;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate can leave channel null; nothing is then saved for it.
		if (channel != null) {
			outState.putString(STATE_EDITOR, channel.getEditor());
			outState.putString(STATE_CHANNEL, channel.getIdent());
		}
		outState.putInt(STATE_POS, pageNum);
		outState.putInt(STATE_NB, nbPages);
		outState.putInt("lastScrollY", lastScrollY);
	}

	/**
	 * Demande la pub
	 */
	private void requestAdMobBloc() {
		String identifier = model.getAdmobPublisherID();
		if (identifier == null || identifier.length() == 0)
			return;

		adViewBloc = new AdView(getActivity());
		adViewBloc.setAdUnitId(identifier);
		adViewBloc.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adViewBloc.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded() {
				// The ad is inserted into the pub bloc on the UI thread. Any previous content of
				// the bloc is cleared first, and the 0.92 scale keeps the medium rectangle inside
				// the column width.
				if (ChannelFragmentTablet.this.isAdded()) {
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							RelativeLayout blocAd = getAdBloc();
							if (blocAd != null) {
								// on nettoie tout
								blocAd.removeAllViews();
								adViewBloc.setScaleX(0.92f);
								adViewBloc.setScaleY(0.92f);
								// ajout la vue au container
								blocAd.addView(adViewBloc);
								ViewGroup.LayoutParams p = adViewBloc.getLayoutParams();
								p.width  = ViewGroup.LayoutParams.MATCH_PARENT;
								p.height  = ViewGroup.LayoutParams.MATCH_PARENT;

								blocAd.invalidate();
								blocAd.requestLayout();
							}
						}
					});
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

			@Override
			public void onAdOpened() {
				FlurryAgent.logEvent("ADMOB-CLIC");
			}

			@Override
			public void onAdLeftApplication() {
				FlurryAgent.logEvent("ADMOB-LEAVE");
			}
		});

		// demande la pub
		Bundle extras = new Bundle();
		extras.putString("color_bg", getString(R.string.admob_background_color));
		AdMobExtras adMobExtras = new AdMobExtras(extras);
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		requestBuilder = requestBuilder.addNetworkExtras(adMobExtras);
		requestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

		// A failure while building or loading the request is swallowed, and the pub bloc stays
		// empty.
		try {
			AdRequest req = requestBuilder.build();
			adViewBloc.loadAd(req);
		} catch (Exception e) {
		}
	}

	/**
	 * Retourne le bloc AdMob
	 */
	private RelativeLayout getAdBloc() {
		if (blocs != null) {
			for (int i = 0; i < blocs.size(); i++) {
				RelativeLayout view = blocs.get(i);
				if (view.getId() == PUB_ID) {
					return view;
				}
			}
		}
		return null;
	}
}
