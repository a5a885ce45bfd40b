package com.welnotra.atool;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int audio_codec = 0x7f030000;

        public static int audio_codec_values = 0x7f030001;

        public static int audio_formats = 0x7f030002;

        public static int dither_algorithms = 0x7f030003;

        public static int dither_values = 0x7f030004;

        public static int preset = 0x7f030005;

        public static int preset_values = 0x7f030006;

        public static int sample_rate = 0x7f030007;

        public static int sample_rate_values = 0x7f030008;

        public static int target_languages = 0x7f030009;

        public static int video_codec = 0x7f03000a;

        public static int video_codec_values = 0x7f03000b;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f060021;

        public static int black_50 = 0x7f060022;

        public static int black_80 = 0x7f060023;

        public static int blue = 0x7f060024;

        public static int colorAccent = 0x7f060031;

        public static int colorOnPrimary = 0x7f060032;

        public static int colorPrimary = 0x7f060033;

        public static int colorSurfaceVariant = 0x7f060034;

        public static int gray = 0x7f060065;

        public static int purple_200 = 0x7f0602e2;

        public static int purple_500 = 0x7f0602e3;

        public static int purple_700 = 0x7f0602e4;

        public static int red = 0x7f0602e5;

        public static int status_default = 0x7f0602ec;

        public static int status_downloaded = 0x7f0602ed;

        public static int status_downloading = 0x7f0602ee;

        public static int status_incomplete = 0x7f0602ef;

        public static int status_not_downloaded = 0x7f0602f0;

        public static int teal_200 = 0x7f0602f7;

        public static int teal_700 = 0x7f0602f8;

        public static int theme_amber = 0x7f0602fa;

        public static int theme_black = 0x7f0602fb;

        public static int theme_blue = 0x7f0602fc;

        public static int theme_blue_grey = 0x7f0602fd;

        public static int theme_brown = 0x7f0602fe;

        public static int theme_coral = 0x7f0602ff;

        public static int theme_cyan = 0x7f060300;

        public static int theme_deep_orange = 0x7f060301;

        public static int theme_deep_purple = 0x7f060302;

        public static int theme_green = 0x7f060303;

        public static int theme_grey = 0x7f060304;

        public static int theme_indigo = 0x7f060305;

        public static int theme_lavender = 0x7f060306;

        public static int theme_light_blue = 0x7f060307;

        public static int theme_light_green = 0x7f060308;

        public static int theme_lime = 0x7f060309;

        public static int theme_mint = 0x7f06030a;

        public static int theme_olive = 0x7f06030b;

        public static int theme_orange = 0x7f06030c;

        public static int theme_pink = 0x7f06030d;

        public static int theme_purple = 0x7f06030e;

        public static int theme_red = 0x7f06030f;

        public static int theme_teal = 0x7f060310;

        public static int theme_yellow = 0x7f060311;

        public static int transparent = 0x7f060314;

        public static int white = 0x7f060315;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_memory_float = 0x7f08007a;

        public static int bg_player = 0x7f08007b;

        public static int bg_rounded_dialog = 0x7f08007c;

        public static int circle_bg = 0x7f080085;

        public static int ic_add = 0x7f08008c;

        public static int ic_ai = 0x7f08008d;

        public static int ic_audio = 0x7f08008f;

        public static int ic_avatar = 0x7f080090;

        public static int ic_close = 0x7f080093;

        public static int ic_cut = 0x7f080094;

        public static int ic_delete_24 = 0x7f080095;

        public static int ic_download = 0x7f080096;

        public static int ic_drag_handle = 0x7f080097;

        public static int ic_edit_24 = 0x7f080098;

        public static int ic_expand_less = 0x7f080099;

        public static int ic_expand_more = 0x7f08009a;

        public static int ic_extract = 0x7f08009b;

        public static int ic_fade = 0x7f08009c;

        public static int ic_function_24 = 0x7f08009d;

        public static int ic_help_outline_24 = 0x7f08009e;

        public static int ic_image = 0x7f08009f;

        public static int ic_launcher = 0x7f0800a1;

        public static int ic_launcher_background = 0x7f0800a2;

        public static int ic_launcher_foreground = 0x7f0800a3;

        public static int ic_layers = 0x7f0800a4;

        public static int ic_pause = 0x7f0800ad;

        public static int ic_play = 0x7f0800ae;

        public static int ic_redo = 0x7f0800af;

        public static int ic_refresh = 0x7f0800b0;

        public static int ic_reset = 0x7f0800b1;

        public static int ic_save = 0x7f0800b2;

        public static int ic_search = 0x7f0800b3;

        public static int ic_select_all = 0x7f0800b5;

        public static int ic_send = 0x7f0800b6;

        public static int ic_settings_24 = 0x7f0800b7;

        public static int ic_sort = 0x7f0800b9;

        public static int ic_think = 0x7f0800ba;

        public static int ic_trim = 0x7f0800bb;

        public static int ic_undo = 0x7f0800bc;

        public static int ic_unselect_all = 0x7f0800bd;

        public static int ic_video = 0x7f0800be;

        public static int ic_wrap_text = 0x7f0800bf;
    }

    public static final class id {
        private id() {}

        public static int action_settings_to_preferences = 0x7f090044;

        public static int audioOptionsLayout = 0x7f090056;

        public static int audioTimeRangeLayout = 0x7f090057;

        public static int bottomBar = 0x7f090064;

        public static int bottom_nav = 0x7f090065;

        public static int brightnessThresholdSeekBar = 0x7f09006a;

        public static int brightnessThresholdText = 0x7f09006b;

        public static int brushSizeSeekBar = 0x7f09006c;

        public static int brushSizeText = 0x7f09006d;

        public static int btnAction = 0x7f09006e;

        public static int btnAddConcat = 0x7f09006f;

        public static int btnAddDefault = 0x7f090070;

        public static int btnAddMix = 0x7f090071;

        public static int btnAddRegion = 0x7f090072;

        public static int btnBatchStart = 0x7f090073;

        public static int btnClear = 0x7f090074;

        public static int btnClearRegions = 0x7f090075;

        public static int btnClose = 0x7f090076;

        public static int btnCloseLog = 0x7f090077;

        public static int btnConfirm = 0x7f090078;

        public static int btnDelete = 0x7f090079;

        public static int btnDenoise = 0x7f09007a;

        public static int btnDownload = 0x7f09007b;

        public static int btnExtract = 0x7f09007c;

        public static int btnHelp = 0x7f09007d;

        public static int btnImportFile = 0x7f09007e;

        public static int btnManageModels = 0x7f09007f;

        public static int btnModelManage = 0x7f090080;

        public static int btnPickAudio = 0x7f090081;

        public static int btnPickCover = 0x7f090082;

        public static int btnPlay = 0x7f090083;

        public static int btnPlayOverlay = 0x7f090084;

        public static int btnProcess = 0x7f090085;

        public static int btnRemoveCover = 0x7f090086;

        public static int btnReset = 0x7f090087;

        public static int btnRun = 0x7f090088;

        public static int btnSave = 0x7f090089;

        public static int btnSaveAudio = 0x7f09008a;

        public static int btnSaveLog = 0x7f09008b;

        public static int btnSearch = 0x7f09008c;

        public static int btnSelectAll = 0x7f09008d;

        public static int btnSelectAudio = 0x7f09008e;

        public static int btnSelectCover = 0x7f09008f;

        public static int btnSettings = 0x7f090090;

        public static int btnSort = 0x7f090091;

        public static int btnSpeak = 0x7f090092;

        public static int btnStartBatch = 0x7f090093;

        public static int btnStartStop = 0x7f090094;

        public static int btnStop = 0x7f090095;

        public static int btnSwitchLayer = 0x7f090096;

        public static int btnToggleWrap = 0x7f090097;

        public static int btnTtsSettings = 0x7f090098;

        public static int btnUnselectAll = 0x7f090099;

        public static int btn_about = 0x7f09009a;

        public static int btn_action = 0x7f09009b;

        public static int btn_add = 0x7f09009c;

        public static int btn_clear_data = 0x7f09009d;

        public static int btn_close = 0x7f09009e;

        public static int btn_config_management = 0x7f09009f;

        public static int btn_download = 0x7f0900a0;

        public static int btn_edit = 0x7f0900a1;

        public static int btn_edit_audio_filter = 0x7f0900a2;

        public static int btn_edit_image_filter = 0x7f0900a3;

        public static int btn_edit_video_filter = 0x7f0900a4;

        public static int btn_parse = 0x7f0900a5;

        public static int btn_play = 0x7f0900a6;

        public static int btn_preferences = 0x7f0900a7;

        public static int btn_redo = 0x7f0900a8;

        public static int btn_save = 0x7f0900a9;

        public static int btn_stop = 0x7f0900aa;

        public static int btn_undo = 0x7f0900ab;

        public static int btn_version_privacy = 0x7f0900ac;

        public static int btn_wrap = 0x7f0900ad;

        public static int cardAIASR = 0x7f0900b3;

        public static int cardAIAudioSeparation = 0x7f0900b4;

        public static int cardAINoiseReduction = 0x7f0900b5;

        public static int cardAiEraseObject = 0x7f0900b6;

        public static int cardAiImageEnhance = 0x7f0900b7;

        public static int cardAiPhotoEdit = 0x7f0900b8;

        public static int cardAudioPlayBack = 0x7f0900b9;

        public static int cardAudioSplit = 0x7f0900ba;

        public static int cardBlankAudio = 0x7f0900bb;

        public static int cardCompress = 0x7f0900bc;

        public static int cardConvert = 0x7f0900bd;

        public static int cardCrop = 0x7f0900be;

        public static int cardCustom = 0x7f0900bf;

        public static int cardExtract = 0x7f0900c0;

        public static int cardFrameExtraction = 0x7f0900c1;

        public static int cardGeometric = 0x7f0900c2;

        public static int cardGifFrameExtraction = 0x7f0900c3;

        public static int cardImageConvert = 0x7f0900c4;

        public static int cardImageToGifVideo = 0x7f0900c5;

        public static int cardInfo = 0x7f0900c6;

        public static int cardMetaData = 0x7f0900c7;

        public static int cardMix = 0x7f0900c8;

        public static int cardNoise = 0x7f0900c9;

        public static int cardPlayBack = 0x7f0900ca;

        public static int cardResample = 0x7f0900cb;

        public static int cardSpeed = 0x7f0900cc;

        public static int cardSpeedPitch = 0x7f0900cd;

        public static int cardSubtitleRecognition = 0x7f0900ce;

        public static int cardSurroundSound = 0x7f0900cf;

        public static int cardTextToSpeech = 0x7f0900d0;

        public static int cardToGif = 0x7f0900d1;

        public static int cardTrim = 0x7f0900d2;

        public static int cardVideoAiEnhance = 0x7f0900d3;

        public static int cardVideoAudio = 0x7f0900d4;

        public static int cardVideoConvert = 0x7f0900d5;

        public static int cardVideoCover = 0x7f0900d6;

        public static int cardVideoForeground = 0x7f0900d7;

        public static int cardVideoMerge = 0x7f0900d8;

        public static int cardView = 0x7f0900d9;

        public static int cardVoiceToText = 0x7f0900da;

        public static int cardWatermark = 0x7f0900db;

        public static int card_api_file = 0x7f0900dc;

        public static int card_change_theme = 0x7f0900dd;

        public static int card_check_update = 0x7f0900de;

        public static int card_edit_audio_filter = 0x7f0900df;

        public static int card_edit_image_filter = 0x7f0900e0;

        public static int card_edit_video_filter = 0x7f0900e1;

        public static int card_file_sort = 0x7f0900e2;

        public static int card_media_output = 0x7f0900e3;

        public static int card_memory_monitor = 0x7f0900e4;

        public static int card_params = 0x7f0900e5;

        public static int card_result = 0x7f0900e6;

        public static int cbBass = 0x7f0900e8;

        public static int cbDrums = 0x7f0900e9;

        public static int cbGuitar = 0x7f0900ea;

        public static int cbKeepAspect = 0x7f0900eb;

        public static int cbKeepSubtitle = 0x7f0900ec;

        public static int cbNeedTranslate = 0x7f0900ed;

        public static int cbOther = 0x7f0900ee;

        public static int cbPiano = 0x7f0900ef;

        public static int cbSelect = 0x7f0900f0;

        public static int cbVocal = 0x7f0900f1;

        public static int checkKeepOriginal = 0x7f0900fa;

        public static int codeEditor = 0x7f090104;

        public static int code_editor = 0x7f090105;

        public static int colorContainer = 0x7f090107;

        public static int colorPreview = 0x7f090108;

        public static int colorThresholdSeekBar = 0x7f090109;

        public static int colorThresholdText = 0x7f09010a;

        public static int color_circle = 0x7f09010b;

        public static int color_name = 0x7f09010c;

        public static int config_spinner = 0x7f09010e;

        public static int containerLayout = 0x7f090112;

        public static int contentLayout = 0x7f090114;

        public static int controlsContainer = 0x7f090118;

        public static int defaultView = 0x7f090126;

        public static int download_progress_bar = 0x7f09013d;

        public static int editTextInput = 0x7f09014c;

        public static int eraseView = 0x7f090155;

        public static int etAudioPath = 0x7f090156;

        public static int etAvgBitrate = 0x7f090157;

        public static int etColorHex = 0x7f090158;

        public static int etCommand = 0x7f090159;

        public static int etCustomBitrate = 0x7f09015a;

        public static int etDuration = 0x7f09015b;

        public static int etEnd = 0x7f09015c;

        public static int etFileExtension = 0x7f09015d;

        public static int etFileName = 0x7f09015e;

        public static int etFps = 0x7f09015f;

        public static int etGifHeight = 0x7f090160;

        public static int etGifWidth = 0x7f090161;

        public static int etHeight = 0x7f090162;

        public static int etLoopCount = 0x7f090163;

        public static int etMaxBitrate = 0x7f090164;

        public static int etResolution = 0x7f090165;

        public static int etSearch = 0x7f090166;

        public static int etSplitDuration = 0x7f090167;

        public static int etStart = 0x7f090168;

        public static int etWidth = 0x7f090169;

        public static int fadeInSeekBar = 0x7f09016e;

        public static int fadeOutSeekBar = 0x7f09016f;

        public static int flCropContainer = 0x7f09017a;

        public static int hsSecondaryFunctions = 0x7f090191;

        public static int imageViewBackground = 0x7f090198;

        public static int imageViewForeground = 0x7f090199;

        public static int inputLayout = 0x7f09019e;

        public static int inputLayoutCustomBitrate = 0x7f09019f;

        public static int itemLayout = 0x7f0901a4;

        public static int ivAlbumArt = 0x7f0901a6;

        public static int ivCoverThumb = 0x7f0901a7;

        public static int ivDragHandle = 0x7f0901a8;

        public static int ivIcon = 0x7f0901a9;

        public static int ivRemove = 0x7f0901aa;

        public static int ivThumb = 0x7f0901ab;

        public static int ivThumbnail = 0x7f0901ac;

        public static int iv_image = 0x7f0901ad;

        public static int iv_preview = 0x7f0901ae;

        public static int layoutSeparate = 0x7f0901b3;

        public static int layoutSplit = 0x7f0901b4;

        public static int layoutUnified = 0x7f0901b5;

        public static int listViewModels = 0x7f0901bd;

        public static int llCrfSettings = 0x7f0901bf;

        public static int llPrimaryFunctions = 0x7f0901c0;

        public static int llProgress = 0x7f0901c1;

        public static int llSecondaryFunctions = 0x7f0901c2;

        public static int llThreadSettings = 0x7f0901c3;

        public static int llTopBar = 0x7f0901c4;

        public static int llTranslateOptions = 0x7f0901c5;

        public static int loadingLayout = 0x7f0901c6;

        public static int loadingOverlay = 0x7f0901c7;

        public static int loadingProgress = 0x7f0901c8;

        public static int loadingProgressBar = 0x7f0901c9;

        public static int logView = 0x7f0901cb;

        public static int lv_json_files = 0x7f0901cd;

        public static int maskModeText = 0x7f0901d1;

        public static int memory_float_container = 0x7f0901ec;

        public static int menu_delete = 0x7f0901ed;

        public static int menu_properties = 0x7f0901ee;

        public static int menu_rename = 0x7f0901ef;

        public static int mobile_navigation = 0x7f0901f3;

        public static int nav_edit = 0x7f090214;

        public static int nav_features = 0x7f090215;

        public static int nav_host_fragment = 0x7f090216;

        public static int nav_settings = 0x7f090218;

        public static int params_container = 0x7f09023c;

        public static int photoContainer = 0x7f090246;

        public static int photoView = 0x7f090247;

        public static int photoViewBackground = 0x7f090248;

        public static int pitchSeekBar = 0x7f09024a;

        public static int playerContainer = 0x7f09024b;

        public static int positionSeekBar = 0x7f09024e;

        public static int preferencesFragment = 0x7f090250;

        public static int progressBar = 0x7f090252;

        public static int progressLayout = 0x7f090253;

        public static int progress_bar = 0x7f090254;

        public static int radio2_1 = 0x7f090258;

        public static int radio3_0 = 0x7f090259;

        public static int radio3_1 = 0x7f09025a;

        public static int radio5_1 = 0x7f09025b;

        public static int radio7_1 = 0x7f09025c;

        public static int radioAlternating = 0x7f09025d;

        public static int radioBitrate128 = 0x7f09025e;

        public static int radioBitrate192 = 0x7f09025f;

        public static int radioBitrate256 = 0x7f090260;

        public static int radioBitrate320 = 0x7f090261;

        public static int radioBitrate384 = 0x7f090262;

        public static int radioBitrate512 = 0x7f090263;

        public static int radioBitrate640 = 0x7f090264;

        public static int radioBitrate768 = 0x7f090265;

        public static int radioBitrateCustom = 0x7f090266;

        public static int radioBitrateDefault = 0x7f090267;

        public static int radioGroupBitrate = 0x7f090268;

        public static int radioGroupLayout = 0x7f090269;

        public static int radioGroupModel = 0x7f09026a;

        public static int radioGroupSampleRate = 0x7f09026b;

        public static int radioMono = 0x7f09026c;

        public static int radioSampleRate22050 = 0x7f09026d;

        public static int radioSampleRate32000 = 0x7f09026e;

        public static int radioSampleRate44100 = 0x7f09026f;

        public static int radioSampleRate48000 = 0x7f090270;

        public static int radioSampleRate96000 = 0x7f090271;

        public static int radioSampleRateOriginal = 0x7f090272;

        public static int radioStereo = 0x7f090273;

        public static int rangeSlider = 0x7f090274;

        public static int rangeSliderCrop = 0x7f090275;

        public static int rangeSliderFade = 0x7f090276;

        public static int rbAdd = 0x7f090278;

        public static int rbAiTranslation = 0x7f090279;

        public static int rbAssFormat = 0x7f09027a;

        public static int rbBilingual = 0x7f09027b;

        public static int rbBurnSubtitle = 0x7f09027c;

        public static int rbExternalSubtitle = 0x7f09027d;

        public static int rbJpg = 0x7f09027e;

        public static int rbKeepNormal = 0x7f09027f;

        public static int rbMachineTranslation = 0x7f090280;

        public static int rbMonolingual = 0x7f090281;

        public static int rbMute = 0x7f090282;

        public static int rbPng = 0x7f090283;

        public static int rbReplace = 0x7f090284;

        public static int rbReverseAudio = 0x7f090285;

        public static int rbSrtFormat = 0x7f090286;

        public static int rbWebp = 0x7f090287;

        public static int recyclerView = 0x7f090289;

        public static int recycler_view = 0x7f09028a;

        public static int regionContainer = 0x7f09028b;

        public static int result_container = 0x7f09028c;

        public static int rgAction = 0x7f090291;

        public static int rgAudio = 0x7f090292;

        public static int rgBackground = 0x7f090293;

        public static int rgForeground = 0x7f090294;

        public static int rgFormat = 0x7f090295;

        public static int rgProcessMode = 0x7f090296;

        public static int rgSubtitleFormat = 0x7f090297;

        public static int rgSubtitleMode = 0x7f090298;

        public static int rgTranslationEngine = 0x7f090299;

        public static int rvConcatList = 0x7f0902a1;

        public static int rvMixList = 0x7f0902a2;

        public static int rvSeparate = 0x7f0902a3;

        public static int rvTasks = 0x7f0902a4;

        public static int sbCrf = 0x7f0902a8;

        public static int sbFontSize = 0x7f0902a9;

        public static int sbThreadCount = 0x7f0902aa;

        public static int scrollView = 0x7f0902b0;

        public static int seekBar = 0x7f0902ca;

        public static int seekBarChunkSize = 0x7f0902cb;

        public static int seekBarPitch = 0x7f0902cc;

        public static int seekBarSpeed = 0x7f0902cd;

        public static int seekDuration = 0x7f0902ce;

        public static int seekFps = 0x7f0902cf;

        public static int seekNumThreads = 0x7f0902d0;

        public static int seekPrepadding = 0x7f0902d1;

        public static int seekQuality = 0x7f0902d2;

        public static int seekTileSize = 0x7f0902d3;

        public static int sliderAudioBitrate = 0x7f0902e1;

        public static int sliderColors = 0x7f0902e2;

        public static int sliderCrf = 0x7f0902e3;

        public static int sliderEnd = 0x7f0902e4;

        public static int sliderFps = 0x7f0902e5;

        public static int sliderQuality = 0x7f0902e6;

        public static int sliderStart = 0x7f0902e7;

        public static int sliderThreads = 0x7f0902e8;

        public static int spBitDepth = 0x7f0902f0;

        public static int spFormat = 0x7f0902f1;

        public static int spOutputFormat = 0x7f0902f2;

        public static int spSampleRate = 0x7f0902f3;

        public static int speedSeekBar = 0x7f0902f6;

        public static int spinnerAudioCodec = 0x7f0902f7;

        public static int spinnerAudioSampleRate = 0x7f0902f8;

        public static int spinnerDither = 0x7f0902f9;

        public static int spinnerPreset = 0x7f0902fa;

        public static int spinnerTargetLang = 0x7f0902fb;

        public static int spinnerVideoCodec = 0x7f0902fc;

        public static int statusBarSpacer = 0x7f09030d;

        public static int surfaceView = 0x7f090314;

        public static int swipeRefreshLayout = 0x7f090315;

        public static int swipe_refresh = 0x7f090316;

        public static int switchMode = 0x7f090317;

        public static int switchSplit = 0x7f090318;

        public static int switch_audio_filter = 0x7f090319;

        public static int switch_auto_app_update = 0x7f09031a;

        public static int switch_auto_notify = 0x7f09031b;

        public static int switch_data_filter = 0x7f09031c;

        public static int switch_image_filter = 0x7f09031d;

        public static int switch_memory_monitor = 0x7f09031e;

        public static int switch_video_filter = 0x7f09031f;

        public static int tabLayout = 0x7f090320;

        public static int tab_layout = 0x7f090322;

        public static int textInputLayout = 0x7f090333;

        public static int theme_recycler = 0x7f090342;

        public static int thresholdContainer = 0x7f090343;

        public static int tilAlbum = 0x7f090344;

        public static int tilArtist = 0x7f090345;

        public static int tilComment = 0x7f090346;

        public static int tilDuration = 0x7f090347;

        public static int tilEnd = 0x7f090348;

        public static int tilGenre = 0x7f090349;

        public static int tilSplitDuration = 0x7f09034a;

        public static int tilStart = 0x7f09034b;

        public static int tilTitle = 0x7f09034c;

        public static int tilYear = 0x7f09034d;

        public static int toggleMaskModeBtn = 0x7f090353;

        public static int toolbar = 0x7f090354;

        public static int tvAudioBitrateValue = 0x7f090360;

        public static int tvAudioInfo = 0x7f090361;

        public static int tvBitDepth = 0x7f090362;

        public static int tvBitrate = 0x7f090363;

        public static int tvBitrateTitle = 0x7f090364;

        public static int tvChunkSizeDescription = 0x7f090365;

        public static int tvColorsValue = 0x7f090366;

        public static int tvCommand = 0x7f090367;

        public static int tvCount = 0x7f090368;

        public static int tvCoverInfo = 0x7f090369;

        public static int tvCoverStatus = 0x7f09036a;

        public static int tvCrf = 0x7f09036b;

        public static int tvCrfValue = 0x7f09036c;

        public static int tvCropDuration = 0x7f09036d;

        public static int tvCropEndTime = 0x7f09036e;

        public static int tvCropStartTime = 0x7f09036f;

        public static int tvCropTitle = 0x7f090370;

        public static int tvCurrentBitDepth = 0x7f090371;

        public static int tvCurrentSampleRate = 0x7f090372;

        public static int tvDate = 0x7f090373;

        public static int tvDitherDesc = 0x7f090374;

        public static int tvDuration = 0x7f090375;

        public static int tvDurationValue = 0x7f090376;

        public static int tvEmpty = 0x7f090377;

        public static int tvEstimation = 0x7f090378;

        public static int tvFadeEndTime = 0x7f090379;

        public static int tvFadeIn = 0x7f09037a;

        public static int tvFadeInDuration = 0x7f09037b;

        public static int tvFadeOut = 0x7f09037c;

        public static int tvFadeOutDuration = 0x7f09037d;

        public static int tvFadeStartTime = 0x7f09037e;

        public static int tvFileName = 0x7f09037f;

        public static int tvFilePath = 0x7f090380;

        public static int tvFileSize = 0x7f090381;

        public static int tvFontSize = 0x7f090382;

        public static int tvFormat = 0x7f090383;

        public static int tvFormatInfo = 0x7f090384;

        public static int tvFpsValue = 0x7f090385;

        public static int tvInfo = 0x7f090386;

        public static int tvLayerHint = 0x7f090387;

        public static int tvLog = 0x7f090388;

        public static int tvModelCons = 0x7f090389;

        public static int tvModelDescription = 0x7f09038a;

        public static int tvModelName = 0x7f09038b;

        public static int tvModelPros = 0x7f09038c;

        public static int tvModelSize = 0x7f09038d;

        public static int tvModelStatus = 0x7f09038e;

        public static int tvModelStatus2 = 0x7f09038f;

        public static int tvModelUsecase = 0x7f090390;

        public static int tvName = 0x7f090391;

        public static int tvNumThreadsValue = 0x7f090392;

        public static int tvOriginalInfo = 0x7f090393;

        public static int tvOriginalSize = 0x7f090394;

        public static int tvPitch = 0x7f090395;

        public static int tvPitchValue = 0x7f090396;

        public static int tvPlaybackPosition = 0x7f090397;

        public static int tvPlayerTitle = 0x7f090398;

        public static int tvPosition = 0x7f090399;

        public static int tvPositionValue = 0x7f09039a;

        public static int tvPrepaddingValue = 0x7f09039b;

        public static int tvProgress = 0x7f09039c;

        public static int tvQualityValue = 0x7f09039d;

        public static int tvRegionEnd = 0x7f09039e;

        public static int tvRegionStart = 0x7f09039f;

        public static int tvResolution = 0x7f0903a0;

        public static int tvSampleRate = 0x7f0903a1;

        public static int tvSampleRateTitle = 0x7f0903a2;

        public static int tvSize = 0x7f0903a3;

        public static int tvSliderHint = 0x7f0903a4;

        public static int tvSpeed = 0x7f0903a5;

        public static int tvSpeedValue = 0x7f0903a6;

        public static int tvStatus = 0x7f0903a7;

        public static int tvSummary = 0x7f0903a8;

        public static int tvThreadCount = 0x7f0903a9;

        public static int tvThreadsValue = 0x7f0903aa;

        public static int tvTileSizeValue = 0x7f0903ab;

        public static int tvTimeRange = 0x7f0903ac;

        public static int tvTitle = 0x7f0903ad;

        public static int tvTotalDuration = 0x7f0903ae;

        public static int tvTrackSelection = 0x7f0903af;

        public static int tvVideoInfo = 0x7f0903b0;

        public static int tvVideoLimitHint = 0x7f0903b1;

        public static int tvVideoName = 0x7f0903b2;

        public static int tvVolume = 0x7f0903b3;

        public static int tv_api_file_path = 0x7f0903b4;

        public static int tv_app_memory = 0x7f0903b5;

        public static int tv_author = 0x7f0903b6;

        public static int tv_available_memory = 0x7f0903b7;

        public static int tv_config_title = 0x7f0903b8;

        public static int tv_content = 0x7f0903b9;

        public static int tv_download_status = 0x7f0903ba;

        public static int tv_empty = 0x7f0903bb;

        public static int tv_error = 0x7f0903bc;

        public static int tv_file_name = 0x7f0903bd;

        public static int tv_loading = 0x7f0903be;

        public static int tv_media_output_path = 0x7f0903bf;

        public static int tv_name = 0x7f0903c0;

        public static int tv_sort_type = 0x7f0903c1;

        public static int tv_time = 0x7f0903c2;

        public static int tv_title = 0x7f0903c3;

        public static int tv_total_memory = 0x7f0903c4;

        public static int tv_update_time = 0x7f0903c5;

        public static int tv_url = 0x7f0903c6;

        public static int videoContainer = 0x7f0903cd;

        public static int videoListLayout = 0x7f0903ce;

        public static int viewPager = 0x7f0903cf;

        public static int view_pager = 0x7f0903d1;

        public static int volumeSeekBar = 0x7f0903d9;

        public static int waveformView = 0x7f0903da;
    }

    public static final class layout {
        private layout() {}

        public static int activity_custom = 0x7f0c001c;

        public static int activity_main = 0x7f0c001d;

        public static int dialog_ai_audio_noisereduction = 0x7f0c0030;

        public static int dialog_ai_audio_separation = 0x7f0c0031;

        public static int dialog_ai_image_enhance = 0x7f0c0032;

        public static int dialog_ai_model_download = 0x7f0c0033;

        public static int dialog_ai_video_enhance = 0x7f0c0034;

        public static int dialog_ai_video_sensevoice = 0x7f0c0035;

        public static int dialog_audio_playback = 0x7f0c0036;

        public static int dialog_audio_properties = 0x7f0c0037;

        public static int dialog_audio_split = 0x7f0c0038;

        public static int dialog_audio_surround_sound = 0x7f0c0039;

        public static int dialog_command_list = 0x7f0c003a;

        public static int dialog_compression_settings = 0x7f0c003b;

        public static int dialog_crop_audio = 0x7f0c003c;

        public static int dialog_custom_color = 0x7f0c003d;

        public static int dialog_cutout_model_download = 0x7f0c003e;

        public static int dialog_define_audio = 0x7f0c003f;

        public static int dialog_erase_settings = 0x7f0c0040;

        public static int dialog_ffmpeg_input = 0x7f0c0041;

        public static int dialog_fg_bg_list = 0x7f0c0042;

        public static int dialog_frame_extraction = 0x7f0c0043;

        public static int dialog_gif_advanced_settings = 0x7f0c0044;

        public static int dialog_gif_time_range = 0x7f0c0045;

        public static int dialog_image_preview = 0x7f0c0046;

        public static int dialog_image_properties = 0x7f0c0047;

        public static int dialog_image_to_gif_config = 0x7f0c0048;

        public static int dialog_name_input = 0x7f0c0049;

        public static int dialog_other_file = 0x7f0c004a;

        public static int dialog_playback_list = 0x7f0c004b;

        public static int dialog_rename_file = 0x7f0c004c;

        public static int dialog_theme_picker = 0x7f0c004d;

        public static int dialog_time_input = 0x7f0c004e;

        public static int dialog_trim_input = 0x7f0c004f;

        public static int dialog_video_merge_config = 0x7f0c0050;

        public static int dialog_video_properties = 0x7f0c0051;

        public static int fragment_ai_erase_object = 0x7f0c0052;

        public static int fragment_ai_photo = 0x7f0c0053;

        public static int fragment_apimanagement = 0x7f0c0054;

        public static int fragment_apimanagement_label1 = 0x7f0c0055;

        public static int fragment_apimanagement_label2 = 0x7f0c0056;

        public static int fragment_audio = 0x7f0c0057;

        public static int fragment_audio_list = 0x7f0c0058;

        public static int fragment_audio_metadata = 0x7f0c0059;

        public static int fragment_edit = 0x7f0c005a;

        public static int fragment_fade_audio = 0x7f0c005b;

        public static int fragment_features = 0x7f0c005c;

        public static int fragment_geometric_transformation = 0x7f0c005d;

        public static int fragment_image = 0x7f0c005e;

        public static int fragment_image_list = 0x7f0c005f;

        public static int fragment_json_editor = 0x7f0c0060;

        public static int fragment_mix_audio_new = 0x7f0c0061;

        public static int fragment_other = 0x7f0c0062;

        public static int fragment_pitch_speed = 0x7f0c0063;

        public static int fragment_preferences = 0x7f0c0064;

        public static int fragment_resample = 0x7f0c0065;

        public static int fragment_settings = 0x7f0c0066;

        public static int fragment_text_speech = 0x7f0c0067;

        public static int fragment_video = 0x7f0c0068;

        public static int fragment_video_background_sound = 0x7f0c0069;

        public static int fragment_video_cover = 0x7f0c006a;

        public static int fragment_video_list = 0x7f0c006b;

        public static int fragment_video_speed = 0x7f0c006c;

        public static int fragment_voice_to_text = 0x7f0c006d;

        public static int fragment_wm = 0x7f0c006e;

        public static int item_ai_model_download = 0x7f0c006f;

        public static int item_audio = 0x7f0c0070;

        public static int item_audio_playback = 0x7f0c0071;

        public static int item_audio_surround_sound = 0x7f0c0072;

        public static int item_background_sound_task = 0x7f0c0073;

        public static int item_command = 0x7f0c0074;

        public static int item_concat_audio = 0x7f0c0075;

        public static int item_cutout_model_download = 0x7f0c0076;

        public static int item_fg_bg_task = 0x7f0c0077;

        public static int item_gif_time_range = 0x7f0c0078;

        public static int item_image = 0x7f0c0079;

        public static int item_image_duration = 0x7f0c007a;

        public static int item_json_file = 0x7f0c007b;

        public static int item_mix_audio_new = 0x7f0c007c;

        public static int item_online_model = 0x7f0c007d;

        public static int item_playback_task = 0x7f0c007e;

        public static int item_theme_color = 0x7f0c007f;

        public static int item_video = 0x7f0c0080;

        public static int item_video_cover = 0x7f0c0081;

        public static int item_video_merge = 0x7f0c0082;

        public static int item_video_universal = 0x7f0c0083;

        public static int layout_memory_float = 0x7f0c0084;

        public static int model_result_item = 0x7f0c0099;

        public static int player_mini = 0x7f0c00c9;
    }

    public static final class menu {
        private menu() {}

        public static int audio_item_menu = 0x7f0e0000;

        public static int bottom_nav_menu = 0x7f0e0001;

        public static int image_item_menu = 0x7f0e0002;

        public static int video_item_menu = 0x7f0e0003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class navigation {
        private navigation() {}

        public static int mobile_navigation = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f13001c;

        public static int crop = 0x7f130028;

        public static int download_image = 0x7f13002a;

        public static int download_video = 0x7f13002b;

        public static int enable_crop = 0x7f13002c;

        public static int extract = 0x7f130030;

        public static int extract_failed = 0x7f130031;

        public static int extract_success = 0x7f130032;

        public static int flip = 0x7f130035;

        public static int geometric_transformation = 0x7f130036;

        public static int horizontal_flip = 0x7f130038;

        public static int process = 0x7f1300a5;

        public static int process_image = 0x7f1300a6;

        public static int reset = 0x7f1300a7;

        public static int rotation = 0x7f1300a8;

        public static int scale = 0x7f1300a9;

        public static int search = 0x7f1300aa;

        public static int select_all = 0x7f1300af;

        public static int select_format = 0x7f1300b0;

        public static int select_output_format = 0x7f1300b1;

        public static int sort = 0x7f1300c0;

        public static int unselect_all = 0x7f1300c2;

        public static int user_agent = 0x7f1300c3;

        public static int vertical_flip = 0x7f1300c4;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f140009;

        public static int AppTheme_Amber = 0x7f14000a;

        public static int AppTheme_Black = 0x7f14000b;

        public static int AppTheme_Blue = 0x7f14000c;

        public static int AppTheme_BlueGrey = 0x7f14000d;

        public static int AppTheme_Brown = 0x7f14000e;

        public static int AppTheme_Coral = 0x7f14000f;

        public static int AppTheme_Cyan = 0x7f140010;

        public static int AppTheme_DeepOrange = 0x7f140011;

        public static int AppTheme_DeepPurple = 0x7f140012;

        public static int AppTheme_Green = 0x7f140013;

        public static int AppTheme_Grey = 0x7f140014;

        public static int AppTheme_Indigo = 0x7f140015;

        public static int AppTheme_Lavender = 0x7f140016;

        public static int AppTheme_LightBlue = 0x7f140017;

        public static int AppTheme_LightGreen = 0x7f140018;

        public static int AppTheme_Lime = 0x7f140019;

        public static int AppTheme_Mint = 0x7f14001a;

        public static int AppTheme_Olive = 0x7f14001b;

        public static int AppTheme_Orange = 0x7f14001c;

        public static int AppTheme_Pink = 0x7f14001d;

        public static int AppTheme_Purple = 0x7f14001e;

        public static int AppTheme_Red = 0x7f14001f;

        public static int AppTheme_Teal = 0x7f140020;

        public static int AppTheme_Yellow = 0x7f140021;

        public static int Base_AppTheme = 0x7f140027;

        public static int FullScreenDialog = 0x7f140136;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f160000;

        public static int data_extraction_rules = 0x7f160001;

        public static int file_paths = 0x7f160002;

        public static int umeng_file_paths = 0x7f160003;
    }
}
