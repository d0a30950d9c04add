/*
 * Declares the byte layouts of LED-strip commands as javolution structs. The enum ordinal of each
 * command is its one-byte code. Each command has its own struct, and every one of them begins with
 * that code. led_strip_cmd_t overlays all these structs on the same bytes as a Union.
 * strip_scene_t and gatt_velnovex_strip_cmd_t each embed that union, adding timing and loop bytes
 * or an interface index and reserved byte in front. A writer fills one union member, and a reader
 * checks cmd_header.cmd to learn which member the bytes hold. Field declaration order is the byte
 * order, so reordering fields or enum constants changes the encoding.
 */
package com.velnovex.sdk;

import javolution.io.Struct;
import javolution.io.Union;

public class VelnovexStripDef {
	

	/**
	 * The color selectors use bits 3 to 5 (0x08, 0x10, 0x20), so they can share one byte with the
	 * mode bits 0 to 2 below without overlapping.
	 */
	protected static final int STRIP_SHIFT_GREEN = 0x10;
	protected static final int STRIP_SHIFT_BLUE = 0x20;
	protected static final int STRIP_SHIFT_RED = 0x08;

	/**
	 * DOWN and UP are direction values, and ROTATE and CLEAR reuse the same numbers (1 and 2), so
	 * a value of 1 means UP in a direction field and ROTATE in a mode field.
	 */
	protected static final int STRIP_SHIFT_DOWN = 2;
	protected static final int STRIP_SHIFT_UP = 1;
	protected static final int STRIP_SHIFT_ROTATE = STRIP_SHIFT_UP;
	protected static final int STRIP_SHIFT_CLEAR = STRIP_SHIFT_DOWN;
	protected static final int STRIP_SHIFT_SET = 4;
	
	/**
	 * The mode mask covers 1|2|4 and the color mask covers 0x08|0x10|0x20; for example
	 * STRIP_SHIFT_SET|STRIP_SHIFT_RED = 0x0C splits into mode 0x0C & 0x07 = 4 and color 0x0C &
	 * 0x38 = 0x08.
	 */
	protected static final int STRIP_SHIFT_MODE_MASK = 0x07;
	protected static final int STRIP_SHIFT_COLOR_MASK = 0x38;
	
	/**
	 * Pixel channel flags are single bits that can be ORed: red 1, green 2, blue 4, white 8.
	 */
	protected static final int PIXEL_RED = 0x01;
	protected static final int PIXEL_GREEN = 0x02;
	protected static final int PIXEL_BLUE = 0x04;
	/**
	 * PIXEL_WHITE is declared below, and a static field cannot be named before its declaration, so
	 * its value 1<<3 is written out here; PIXEL_ALL is 0x0F and must change if PIXEL_WHITE does.
	 */
	protected static final int PIXEL_ALL = (PIXEL_RED|PIXEL_GREEN|PIXEL_BLUE|(1<<3));
	protected static final int PIXEL_WHITE = (1<<3);
	/**
	 * The three RGB bits without white, which gives 0x07.
	 */
	protected static final int PIXEL_COLOR = (PIXEL_RED|PIXEL_GREEN|PIXEL_BLUE);
	
	protected static final int FILL_RANDOM_COLOR = 1;
	protected static final int FILL_OTHER = 2;
	

	
	/**
	 * Each constant is sent as its ordinal in a one-byte Enum8, so NOP is 0, CLEAR is 2 and
	 * BACKGROUND_WHITE is 18; inserting or reordering constants shifts every later code.
	 */
	protected enum led_strip_cmd_enum{
	LED_STRIP_CMD_NOP, 
	LED_STRIP_CMD_STOP, 
	LED_STRIP_CMD_CLEAR, 
	LED_STRIP_CMD_SET_PIXEL_COLOR, 
	LED_STRIP_CMD_SET_STRIP_COLOR, 
	LED_STRIP_CMD_FILL_COLOR, 
	LED_STRIP_CMD_FILL_GRADIENT,
	LED_STRIP_CMD_FILL_REPEAT,
	LED_STRIP_CMD_REVERSE, 
	LED_STRIP_CMD_COPY, 
	LED_STRIP_CMD_SHIFT, 
	LED_STRIP_CMD_SPREAD, 
	LED_STRIP_CMD_COLLAPSE, 
	LED_STRIP_CMD_BLINDS, 
	LED_STRIP_CMD_BRIGHTNESS_PERCENT,
	LED_STRIP_CMD_BRIGHTNESS_DIM,
	LED_STRIP_CMD_REPEAT,
	LED_STRIP_CMD_RANDOM,
	LED_STRIP_CMD_BACKGROUND_WHITE
	}

	protected static class led_color_t extends VelnovexDef.velnoVex_base{
		public led_color_t() {}

		public led_color_t(byte[] b) {
			super(b);
		}

		/**
		 * The bytes are in green, red, blue order, so callers must set each channel by name rather
		 * than assume RGB order.
		 */
		public Struct.Unsigned8 green= new Struct.Unsigned8();
		public Struct.Unsigned8 red= new Struct.Unsigned8();
		public Struct.Unsigned8 blue= new Struct.Unsigned8();	

	};

	protected static class strip_cmd_common extends VelnovexDef.velnoVex_base{	
		public strip_cmd_common() {}
		public strip_cmd_common(byte[] b) {
			super(b);
		}
		/**
		 * Holds only the command byte, so through the union it reads the code of whichever command
		 * was written.
		 */
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
	};

	//STRIP_CMD_SET_PIXEL_COLOR
	//STRIP_CMD_CLEAR
	protected static class strip_cmd_set_pixel_color extends VelnovexDef.velnoVex_base{
		public strip_cmd_set_pixel_color() {}
		public strip_cmd_set_pixel_color(byte[] b) {
			super(b);
		}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		/**
		 * The command byte and the three color bytes take four bytes, so position follows on an
		 * even byte.
		 */
		public led_color_t color= inner( new led_color_t());
		//pixel starts from 0.
		public Struct.Unsigned16 position = new Struct.Unsigned16();
		/**
		 * Unsigned16 limits position and interval to 0 to 65535.
		 */
		public Struct.Unsigned16 interval = new Struct.Unsigned16();

	};

	//STRIP_CMD_SET_STRIP_COLOR
	protected static class strip_cmd_set_strip_color extends VelnovexDef.velnoVex_base{
		public strip_cmd_set_strip_color() {}
		public strip_cmd_set_strip_color(byte[] b) {
			super(b);
		}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public led_color_t color= inner( new led_color_t());
	};

	//STRIP_CMD_FILL_COLOR	
	protected static class strip_cmd_fill extends VelnovexDef.velnoVex_base{
		public strip_cmd_fill() {}
		public strip_cmd_fill(byte[] b) {	super(b);	}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public led_color_t color= inner( new led_color_t());
		/**
		 * Start and end bound the span to fill, each from 0 to 65535.
		 */
		public Struct.Unsigned16 start_position =  new Struct.Unsigned16();
		public Struct.Unsigned16 end_position = new Struct.Unsigned16();
		public Struct.Unsigned8 ColorProperty=new Struct.Unsigned8();
	}
	
	protected static class strip_cmd_fill_repeat extends VelnovexDef.velnoVex_base{
		public strip_cmd_fill_repeat() {}
		public strip_cmd_fill_repeat(byte[] b) {	super(b);		}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		/**
		 * The color sits directly after the command byte, as it does in the other color-carrying
		 * commands.
		 */
		public led_color_t color=inner(new led_color_t());
		public Struct.Unsigned16 position=new Struct.Unsigned16();
		public Struct.Unsigned16 length=new Struct.Unsigned16();
		public Struct.Unsigned16 interval=new Struct.Unsigned16();
		public Struct.Unsigned8 ColorProperty=new Struct.Unsigned8();
	}
	
	protected static class strip_cmd_fill_gradient extends VelnovexDef.velnoVex_base{
		public strip_cmd_fill_gradient() {}
		public strip_cmd_fill_gradient(byte[] b) {	super(b);		}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public led_color_t start_color=inner(new led_color_t());
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
		public Struct.Unsigned16 end_position=new Struct.Unsigned16();
		public Struct.Unsigned8 ColorProperty=new Struct.Unsigned8();
	}

	//STRIP_CMD_REVERSE	
	protected static class strip_cmd_reverse_strip extends VelnovexDef.velnoVex_base{
		public strip_cmd_reverse_strip() {}
		public strip_cmd_reverse_strip(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		/**
		 * The reserved byte fills the slot after cmd, so the 16-bit positions start two bytes in,
		 * as they do in copy, shift, spread, collapse, random and repeat.
		 */
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
		public Struct.Unsigned16 end_position=new Struct.Unsigned16();
	}

	//STRIP_CMD_BRIGHTNESS_PERCENT
	protected static class strip_cmd_brightness extends VelnovexDef.velnoVex_base{
		public strip_cmd_brightness() {}
		public strip_cmd_brightness(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
		public Struct.Unsigned16 end_position=new Struct.Unsigned16();
		/**
		 * The field is signed and 16 bits wide, so values outside 0 to 100 can be stored without
		 * any check here.
		 */
		public Struct.Signed16 percentage=new Struct.Signed16();//0~100

	}


	//LED_STRIP_DIM,	
	protected static class strip_cmd_dim extends VelnovexDef.velnoVex_base{
		public strip_cmd_dim() {}
		public strip_cmd_dim(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		/**
		 * In this command the signed dim value sits in the byte other commands mark reserved; for
		 * example -10 is stored as 0xF6.
		 */
		public Struct.Signed8 dim_value=new Struct.Signed8();//Positive means brighter,  negative means dimmer.
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
		public Struct.Unsigned16 end_position=new Struct.Unsigned16();
		public Struct.Unsigned8 color_bit_mask=new Struct.Unsigned8();
	}

	//LED_STRIP_COPY,	
	protected static class strip_cmd_copy extends VelnovexDef.velnoVex_base{
		public strip_cmd_copy() {}
		public strip_cmd_copy(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		public Struct.Unsigned16 from_position=new Struct.Unsigned16();
		public Struct.Unsigned16 to_position=new Struct.Unsigned16();
		/**
		 * For example, from_position 10 with length 5 gives an end position of 15 by this rule,
		 * copied toward to_position 40.
		 */
		public Struct.Unsigned16 length=new Struct.Unsigned16(); //end position = from_position+ length
	}

	//LED_STRIP_SHIFT,	
	protected static class strip_cmd_shift extends VelnovexDef.velnoVex_base{
		public strip_cmd_shift() {}
		public strip_cmd_shift(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
		public Struct.Unsigned16 end_position=new Struct.Unsigned16();
		public Struct.Unsigned16 length=new Struct.Unsigned16();
		/**
		 * Direction and mode sit in separate bytes because UP equals ROTATE (1) and DOWN equals
		 * CLEAR (2); putting one constant in the wrong field still passes through unchanged.
		 */
		public Struct.Unsigned8 shift_direction=new Struct.Unsigned8();	//STRIP_SHIFT_UP,  STRIP_SHIFT_DOWN
		public Struct.Unsigned8 shift_mode= new Struct.Unsigned8();//STRIP_SHIFT_ROTATE,   STRIP_SHIFT_CLEAR,  STRIP_SHIFT_SET 
		
	}

	//LED_STRIP_SPREAD,	
	protected static class strip_cmd_spread extends VelnovexDef.velnoVex_base{
		public strip_cmd_spread() {}
		public strip_cmd_spread(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
	}

	//LED_STRIP_COLLAPSE,	
	protected static class strip_cmd_collapse extends VelnovexDef.velnoVex_base{
		public strip_cmd_collapse() {}
		public strip_cmd_collapse(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		public Struct.Unsigned16 start_position=new Struct.Unsigned16();
	}

	//LED_STRIP_BLINDS,	
	protected static class strip_cmd_blinds extends VelnovexDef.velnoVex_base{
		public strip_cmd_blinds() {}
		public strip_cmd_blinds(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		/**
		 * Unlike shift, no reserved byte follows cmd, so pixel_interval begins at the second byte.
		 */
		public Struct.Unsigned8 shift_direction=new Struct.Unsigned8();	//STRIP_SHIFT_UP,  STRIP_SHIFT_DOWN
		public Struct.Unsigned16 pixel_interval=new Struct.Unsigned16();	//skip of pixels between the shifted pixels.
		public Struct.Unsigned8 shift_mode=new Struct.Unsigned8();		//STRIP_SHIFT_ROTATE,   STRIP_SHIFT_CLEAR,  STRIP_SHIFT_SET 
	}

	//LED_STRIP_RANDOM,
	protected static class strip_cmd_random extends VelnovexDef.velnoVex_base{
		public strip_cmd_random() {}
		public strip_cmd_random(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		/**
		 * The nested config is two bytes of interval, three of color and one flag byte, placed
		 * after cmd and the reserved byte.
		 */
		public random_pixel_config_t config= inner( new random_pixel_config_t());
	}

	protected static class random_pixel_config_t extends VelnovexDef.velnoVex_base{
		public random_pixel_config_t() {}
		public random_pixel_config_t(byte[] b) {
			super(b);
		}
		public Struct.Unsigned16 pixel_interval= new Struct.Unsigned16();
		public led_color_t color = inner( new led_color_t());
		public Struct.Unsigned8 random_flag= new Struct.Unsigned8();	
	};

	//LED_STRIP_REPEAT,	Repeat the command above for times.
	protected static class strip_cmd_repeat extends VelnovexDef.velnoVex_base{
		public strip_cmd_repeat() {}
		public strip_cmd_repeat(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		public Struct.Unsigned8 reserved=new Struct.Unsigned8();
		/**
		 * repeat_times and millisecond_interval are each 16 bits, so the range is 0 to 65535 for
		 * both.
		 */
		public Struct.Unsigned16 repeat_times=new Struct.Unsigned16();
		public Struct.Unsigned16 millisecond_interval=new Struct.Unsigned16();
	}

	//LED_STRIP_BACKGROUND_WHITE
	protected static class strip_cmd_white extends VelnovexDef.velnoVex_base{
		public strip_cmd_white() {}
		public strip_cmd_white(byte[] b) {super(b);}
		public Struct.Enum8<led_strip_cmd_enum> cmd=new Struct.Enum8<led_strip_cmd_enum>(led_strip_cmd_enum.values());
		/**
		 * One byte holds the white level, from 0 to 255.
		 */
		public Struct.Unsigned8 white=new Struct.Unsigned8();
	}


	/**
	 * As a Union, all members start at the same offset and its size is that of the largest member,
	 * so writing one command overwrites the bytes of the others.
	 */
	public static class led_strip_cmd_t extends Union{
		/**
		 * Every member begins with the same Enum8 cmd, so reading this header is how a receiver
		 * decides which member to decode.
		 */
		public strip_cmd_common 						cmd_header =inner(new strip_cmd_common());
		public strip_cmd_set_pixel_color			set_pixel_cmd=inner(new strip_cmd_set_pixel_color());
		public strip_cmd_set_strip_color 			set_cmd=inner(new strip_cmd_set_strip_color());
		public strip_cmd_fill 						fill_cmd=inner(new strip_cmd_fill());
		public strip_cmd_fill_gradient 				fill_gradient_cmd=inner(new strip_cmd_fill_gradient());
		public strip_cmd_fill_repeat 				fill_repeat_cmd=inner(new strip_cmd_fill_repeat());
		public strip_cmd_reverse_strip 				reverse_cmd=inner(new strip_cmd_reverse_strip());	
		public strip_cmd_copy 						copy_cmd=inner(new strip_cmd_copy());
		public strip_cmd_shift						shift_cmd=inner(new strip_cmd_shift());
		public strip_cmd_spread 					spread_cmd=inner(new strip_cmd_spread());	
		public strip_cmd_collapse 					collapse_cmd=inner(new strip_cmd_collapse());	
		public strip_cmd_blinds 					blinds_cmd=inner(new strip_cmd_blinds());	
		public strip_cmd_brightness 				brigtness_cmd=inner(new strip_cmd_brightness());
		public strip_cmd_dim 						dim_cmd=inner(new strip_cmd_dim());
		public strip_cmd_random			 			random_cmd=inner(new strip_cmd_random());	
		public strip_cmd_repeat						repeat_cmd=inner(new strip_cmd_repeat());	
		public strip_cmd_white						white_cmd=inner(new strip_cmd_white());
	};

	protected static class strip_scene_t extends VelnovexDef.velnoVex_base{
		public strip_scene_t() {}
		public strip_scene_t(byte[] b) {
			super(b);
		}
		/**
		 * The scene bytes come after the full union, so their offsets depend on the size of its
		 * largest member.
		 */
		public led_strip_cmd_t 				strip_cmd = inner(new led_strip_cmd_t());
		/**
		 * Each timing and loop value is one unsigned byte, 0 to 255, so larger values must be
		 * clamped by the caller.
		 */
		public Struct.Unsigned8    				sustain_time_msed = new Struct.Unsigned8();
		public Struct.Unsigned8    				transit_time_msed = new Struct.Unsigned8();
		public Struct.Unsigned8    				loopback_index = new Struct.Unsigned8();
		public Struct.Unsigned8    				loopback_times = new Struct.Unsigned8();
	}
	

	protected static class  gatt_velnovex_strip_cmd_t extends VelnovexPacking.gatt_api_base{
		public gatt_velnovex_strip_cmd_t() {}

		public gatt_velnovex_strip_cmd_t(byte[] b) {
			super(b);
		}
		
		/**
		 * The interface index and reserved byte precede the union, so the command byte is the
		 * third byte after whatever the base class lays out.
		 */
		public Struct.Unsigned8 interface_idx = new Struct.Unsigned8();
		public Struct.Unsigned8 reserved = new Struct.Unsigned8();
		public led_strip_cmd_t cmd= inner ( new led_strip_cmd_t());
	}

}
