package com.fensalin.compassview;

public final class R {
	
	private R() {}
	
    public static final class attr {
        private attr() {}

        public static final int degrees = 2130903266;
        public static final int markerColor = 2130903461;
        public static final int lineColor = 2130903445;
        public static final int rangeDegrees = 2130903522;
        public static final int showMarker = 2130903553;
        public static final int textSize = 2130903653;
        public static final int textColor = 2130903647;
        public static final int backgroundColor = 2130903102;
        
       
    }
    
    public static final class string {
    	private string() {}
    	
    

        public static final int compass_east = 2131624002;
        public static final int library_name = 2131624029;
        public static final int compass_north = 2131624003;
        public static final int compass_south = 2131624004;
        public static final int compass_west = 2131624005;
        public static final int out_index_degrees = 2131624031;
        public static final int out_index_range_degrees = 2131624032;
      
    }
    
    public static final class styleable {

   

        private styleable() {};

        public static final int[] CompassView = { 2130903102, 2130903266,
                2130903445, 2130903461, 2130903522, 2130903553, 2130903647,
                2130903653 };
        public static final int CompassView_backgroundColor = 0;
        public static final int CompassView_degrees = 1;
        public static final int CompassView_lineColor = 2;
        public static final int CompassView_markerColor = 3;
        public static final int CompassView_rangeDegrees = 4;
        public static final int CompassView_showMarker = 5;
        public static final int CompassView_textColor = 6;
        public static final int CompassView_textSize = 7;
    }
    
}
