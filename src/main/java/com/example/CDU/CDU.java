/*
 * Turns a text message into a byte packet and passes it to serial.write, with one frame per group
 * of eight characters. Each public entry point pads the text with spaces to a multiple of eight.
 * It then writes a fixed header, per-frame mode, speed, flash and stop bytes and a 256-byte bitmap
 * per frame, and ends with a two-byte sum of every byte after the first three. A private builder
 * makes the bitmap: it reloads the static glyph tables from two font files on every call, renders
 * each character as 16 row bytes and splits them into two 128-byte colour planes. The entry points
 * differ only in which builder they call and how colours are assigned to the eight character
 * columns.
 */
package com.example.CDU;

import com.example.eq.eq;
import com.example.firstsample.serial;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Holds only static members. The glyph tables below are class-wide state that every bitmap builder
 * overwrites before reading them, so two builds running at the same time work on the same arrays.
 */
public class CDU {
	
	/**
	 * Digit glyph tables, filled from the language font file. Entry r holds row r of the glyph as
	 * the 8-bit pattern produced by getAByte; rows 0 to 15 are used and the last two slots are
	 * never written.
	 */
	static char[] zero = new char[18], one = new char[18], two = new char[18], three = new char[18], four = new char[18];
	static char[] five = new char[18], six = new char[18], seven = new char[18], eight= new char[18], nine = new char[18];
	/**
	 * Letter glyph tables, filled from alpha_fonts.txt in the order A to Z as the first 26 records
	 * of each row of that file.
	 */
	static char[] A = new char[18], B = new char[18], C = new char[18], D = new char[18], E = new char[18];
	static char[] F = new char[18], G = new char[18], H = new char[18], I = new char[18], J = new char[18];
	static char[] K = new char[18], L = new char[18], M = new char[18], N = new char[18], O = new char[18];
	static char[] P = new char[18], Q = new char[18], R = new char[18], S = new char[18], T = new char[18];
	static char[] U = new char[18], V = new char[18], W = new char[18], X = new char[18], Y = new char[18];
	/**
	 * From Z onward the tables hold punctuation glyphs. A table's record position in each alpha
	 * row follows the order of the k checks in the builders, not the order of declaration here;
	 * for example atFont is record 27 and doubleQuoteFont is record 46.
	 */
	static char[] Z = new char[18], exclamationFont = new char[18], atFont = new char[18], hashFont = new char[18], dollarFont = new char[18];
	static char[] percentFont = new char[18], ampersandFont = new char[18], asteriskFont = new char[18], openParenFont = new char[18], closeParenFont = new char[18];
	static char[] minusFont = new char[18], plusFont = new char[18], equalsFont = new char[18], lessThanFont = new char[18], greaterThanFont = new char[18];
	static char[] questionFont = new char[18], slashFont = new char[18], backslashFont = new char[18], semicolonFont = new char[18], colonFont = new char[18];
	static char[] apostropheFont = new char[18], doubleQuoteFont = new char[18], commaFont = new char[18], periodFont = new char[18], leftBraceFont = new char[18]; 
	/**
	 * rightBraceFont is record 50, the last of the 51 records in each alpha row.
	 */
	static char[] rightBraceFont = new char[18];
	
	/**
	 * Sends one message in a single colour for all characters. red and green each equal to 1
	 * switch on the first or second bitmap plane of every frame, and any other value leaves that
	 * plane empty. messageOrig must not be null, and both font files must exist or formBitmap
	 * throws UncheckedIOException before anything is sent.
	 */
	public static void bar2000(int cduID, String messageOrig, int inMode, int outMode, int speed,
			int flash, int stop, int red, int green, String language) throws Throwable
	{
		String message = null;
		// Pads with spaces so the length is a multiple of 8 and at least 8. An empty message
		// becomes eight spaces (one frame), and "A12" gets five spaces. For lengths below 8, the
		// pad 8-length equals 8-(length%8), so both branches give the same result.
		if(messageOrig.length()<8)
		{
			char[] messageToAdd = new char [8-messageOrig.length()];
			for(int i=0;i<(8-messageOrig.length());i++)
				{
				messageToAdd[i]=' ';
				}
			String padding = String.valueOf(messageToAdd);
			message = messageOrig+padding;
			
		}
		else if((messageOrig.length()%8)!=0)
		{
			// Lengths of 9 or more that are not a multiple of 8 get 8-(length%8) spaces. For
			// example, 10 characters gain 6 and become two frames of 16 characters.
			char[] messageToAdd = new char [8-(messageOrig.length()%8)];
			
			for(int i=0;i<(8-(messageOrig.length()%8));i++)
				{
					messageToAdd[i]=' ';
				}
			String padding = String.valueOf(messageToAdd);
			message = messageOrig+padding;
			
		}
		
		else
			message = messageOrig;
		
		
		// Exact division, because message now always has a multiple of 8 characters; each frame
		// carries eight character cells.
		int totalNumberOfFrames = message.length()/8;
							
		// Packet size: 9 header bytes plus 2 checksum bytes give 11. Each frame adds 8 inMode, 8
		// zero/outMode, 8 speed, 1 flash, 1 stop and 256 bitmap bytes, which is 282. Two frames
		// need 11+564 = 575 bytes, and the writes below must fill exactly this many.
		byte protocol[] = new byte[11+282*totalNumberOfFrames];
		
		// Write position in protocol. Every store below advances it, so the order of the blocks
		// fixes the packet layout.
		int protocolCounter = 0;
		int zeroMode = 0;
		// Running sum for the two trailing bytes. An int is wide enough, because even 255 frames
		// of all-0xFF bytes stay far below its limit.
		int checksum=0;
		
		byte final_bitmap[] = new byte[totalNumberOfFrames*128*2];
		byte pattern[] = new byte[128];
		
		pattern[10]= 0b01111110; 	   pattern[11]= 0b01111110;	   pattern[12]= 0b00111100;	  pattern[13]= 0b01111110;
		pattern[18]= 0b01111110;	   pattern[19]= 0b01111110;      pattern[20]= 0b01111110;	  pattern[21]= 0b01111110;
		pattern[26]= 0b00011000;	   pattern[27]= 0b01100000;      pattern[28]= 0b01100110;	  pattern[29]= 0b00011000; 
		pattern[34]= 0b00011000;	   pattern[35]= 0b01100000;      pattern[36]= 0b01100110;	  pattern[37]= 0b00011000;
		pattern[42]= 0b00011000;	   pattern[43]= 0b01100000;      pattern[44]= 0b01100110;	  pattern[45]= 0b00011000;
	    pattern[50]= 0b00011000;	   pattern[51]= 0b01100000;      pattern[52]= 0b01110000;	  pattern[53]= 0b00011000;
	    pattern[58]= 0b00011000;	   pattern[59]= 0b01111110;	   pattern[60]= 0b00111000;    pattern[61]= 0b00011000;
	    pattern[66]= 0b00011000;	   pattern[67]= 0b01111110;	   pattern[68]= 0b00011100;	 pattern[69]= 0b00011000;
	    pattern[74]= 0b00011000;	   pattern[75]= 0b01100000;      pattern[76]= 0b00001110;	 pattern[77]= 0b00011000;
	    pattern[82]= 0b00011000;	   pattern[83]= 0b01100000;      pattern[84]= 0b01100110;	  pattern[85]= 0b00011000;
	    pattern[90]= 0b00011000;	   pattern[91]= 0b01100000;      pattern[92]= 0b01100110;	 pattern[93]= 0b00011000;
	    pattern[98]= 0b00011000;	   pattern[99]= 0b01100000;      pattern[100]= 0b01100110;	  pattern[101]= 0b00011000;
	    pattern[106]= 0b00011000;	   pattern[107]= 0b01111110;	   pattern[108]= 0b01111110;	 pattern[109]= 0b00011000;
	    pattern[114]= 0b00011000;	   pattern[115]= 0b01111110;	    pattern[116]= 0b00111100;	 pattern[117]= 0b00011000;
		
		byte patternRed[] = pattern;
		
	    pattern = new byte[128];
		
		byte patternGreen[] = pattern;
		byte template[] = new byte[293];
	
		template[0]=85;			template[1]=(byte)0xAA;		template[2]=(byte)0xFA;		template[3]=(byte)0xFF;			
		template[4]=32;			template[5]=8;				template[6]=4;				template[7]=0;
		template[8]=1;			template[9]=1;				template[10]=1;				template[11]=1;			
		template[12]=1;			template[13]=1;				template[14]=1;				template[15]=1;				
		template[16]=1;			template[17]=1;				template[18]=1;				template[19]=1;				
		template[20]=1;			template[21]=1;				template[22]=1;				template[23]=1;			
		template[24]=1;			
	
		template[25]=5;			template[26]=5;				template[27]=5;				template[28]=5;				
		template[29]=5;			template[30]=5;				template[31]=5;				template[32]=5;				
		template[33]=1;			
		
		template[34]=(byte)0xFF;	
	    
		template[45]=0b01111110; 	   template[46]=0b01111110;	   template[47]=0b00111100;	  template[48]=0b01111110;
		template[53]=0b01111110;	   template[54]=0b01111110;      template[55]=0b01111110;	  template[56]=0b01111110;
		template[61]=0b00011000;	   template[62]=0b01100000;      template[63]=0b01100110;	  template[64]=0b00011000; 
		template[69]=0b00011000;	   template[70]=0b01100000;      template[71]=0b01100110;	  template[72]=0b00011000;
		template[77]=0b00011000;	   template[78]=0b01100000;      template[79]=0b01100110;	  template[80]=0b00011000;
	    template[85]=0b00011000;	   template[86]=0b01100000;      template[87]=0b01110000;	  template[88]=0b00011000;
		template[93]=0b00011000;	   template[94]=0b01111110;	   template[95]=0b00111000;    template[96]=0b00011000;
		template[101]=0b00011000;	   template[102]=0b01111110;	   template[103]=0b00011100;	 template[104]=0b00011000;
		template[109]=0b00011000;	   template[110]=0b01100000;     template[111]=0b00001110;	 template[112]=0b00011000;
		template[117]=0b00011000;	   template[118]=0b01100000;     template[119]=0b01100110;	  template[120]=0b00011000;
		template[125]=0b00011000;	   template[126]=0b01100000;     template[127]=0b01100110;	 template[128]=0b00011000;
		template[133]=0b00011000;	   template[134]=0b01100000;     template[135]=0b01100110;	  template[136]=0b00011000;
		template[141]=0b00011000;	   template[142]=0b01111110;	   template[143]=0b01111110;	 template[144]=0b00011000;
		template[149]=0b00011000;	   template[150]=0b01111110;	    template[151]=0b00111100;	 template[152]=0b00011000;
	
		template[291]=17;	template[292]=58;
	
		
		byte templateAlias[] = template;
	
		// Header: three fixed lead bytes, the target ID in byte 3, four fixed bytes, then the
		// frame count in byte 8. ID and count are both cast to byte, so only their low 8 bits are
		// sent; 300 frames would go out as 44.
		protocol[protocolCounter++]=85;			protocol[protocolCounter++]=(byte)0xAA;		protocol[protocolCounter++]=(byte)0xFA;		protocol[protocolCounter++]=(byte)cduID;
		protocol[protocolCounter++]=32;			protocol[protocolCounter++]=8;				protocol[protocolCounter++]=4;				protocol[protocolCounter++]=0;
		protocol[protocolCounter++]=(byte)totalNumberOfFrames;
		
		// Eight inMode bytes per frame, one per character cell, for 8*frames bytes in total.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
			protocol[protocolCounter++]=(byte)inMode;			protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;
			protocol[protocolCounter++]=(byte)inMode;			protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;
		}
		
		// This block and the outMode block after it form one 8*frames-byte section. zeroMode (0)
		// fills every frame but the last, and outMode fills the last. With one frame this loop
		// does not run, and only outMode is written.
		for(int i=0;i<(totalNumberOfFrames-1);i++)
		{
			protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode;protocol[protocolCounter++]=(byte)zeroMode;
			protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode;protocol[protocolCounter++]=(byte)zeroMode;
		}
		// Eight outMode bytes for the last frame close the section, keeping it at 8 bytes per
		// frame.
		protocol[protocolCounter++]=(byte)outMode;			protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;
		protocol[protocolCounter++]=(byte)outMode;			protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;
		
		
		// Eight speed bytes per frame, laid out like the inMode section.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;				protocol[protocolCounter++]=(byte)speed;
			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;				protocol[protocolCounter++]=(byte)speed;
		}
		
		// One flash byte per frame. Unlike the earlier sections, it is not repeated per character
		// cell.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
		protocol[protocolCounter++]=(byte)flash;	
		}
		
		// One stop byte per frame follows all the flash bytes, so with two frames the order is
		// flash, flash, stop, stop.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
		protocol[protocolCounter++]=(byte)stop;	
		}	
		
		// Builds the bitmap at 256 bytes per frame. It reloads the font files on every send, and a
		// missing file ends this method here with UncheckedIOException.
		final_bitmap = formBitmap(message, totalNumberOfFrames, red, green, language);
		
		// Copies the bitmap frame by frame. final_bitmap holds exactly 256*frames bytes, so this
		// is a straight copy in order that fills up to the checksum slots.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
			for(int j=0;j<256;j++)
			{	
				protocol[protocolCounter++]=final_bitmap[j+i*256];
			}
		}
		// The checksum is the unsigned sum of every byte from index 3 (the ID) through the last
		// bitmap byte, leaving out the three lead bytes. The &0xFF stops negative byte values such
		// as (byte)0xFA from lowering the sum.
		for(int i=3;i<protocolCounter;i++)
			checksum = checksum+	(protocol[i]&0xFF);
		
		// Stores the sum high byte first, so a sum of 1000 gives 3 then 232. Only the low 8 bits
		// of sum/256 survive the cast, so a sum above 65535 loses its top bits.
		protocol[protocolCounter++]=(byte)((byte)(checksum/256)&0xFF);
		protocol[protocolCounter++]=(byte)((byte)(checksum%256)&0xFF);
		
		// Hands the finished packet to serial.write. Any failure there propagates out through the
		// Throwable declared on this method.
		serial.write(protocol);		
		
	}
	
	/**
	 * Builds the same packet as the first bar2000, but its bitmap comes from
	 * formBitmapForCDUPrefix. That builder colours character column 0 of each frame with
	 * prefixColor and columns 1 to 4 with ticketNumberColor, and gives columns 5 to 7 the fixed
	 * value 255. Colours here are compared with eq.red, eq.green and eq.orange instead of with 1.
	 */
	public static void bar2000ForCDUPrefix(int cduID, String messageOrig, int inMode, int outMode, int speed,
			int flash, int stop, int ticketNumberColor, int prefixColor, String language) throws Throwable
			{
				String message = null;
				// Same space padding as bar2000: the result is the shortest multiple of 8 that is
				// at least 8 and not below the original length.
				if(messageOrig.length()<8)
				{
					char[] messageToAdd = new char [8-messageOrig.length()];
					for(int i=0;i<(8-messageOrig.length());i++)
						{
						messageToAdd[i]=' ';
						}
					String padding = String.valueOf(messageToAdd);
					message = messageOrig+padding;
					
				}
				else if((messageOrig.length()%8)!=0)
				{
					char[] messageToAdd = new char [8-(messageOrig.length()%8)];
					
					for(int i=0;i<(8-(messageOrig.length()%8));i++)
						{
							messageToAdd[i]=' ';
						}
					String padding = String.valueOf(messageToAdd);
					message = messageOrig+padding;
					
				}
				
				else
					message = messageOrig;
				
				
				// One frame per eight padded characters. The prefix colouring repeats at the same
				// column in every frame, so a 16-character message gets a prefix column at
				// character 0 and at character 8.
				int totalNumberOfFrames = message.length()/8;
									
				// Sized by the same 11 + 282*frames rule as in bar2000; the sections written below
				// must add up to exactly this size.
				byte protocol[] = new byte[11+282*totalNumberOfFrames];
				
				// Every section below advances this single index; the checksum and the bitmap copy
				// both depend on where it stands.
				int protocolCounter = 0;
				int zeroMode = 0;
				int checksum=0;
				
				byte final_bitmap[] = new byte[totalNumberOfFrames*128*2];
				byte pattern[] = new byte[128];
				
				pattern[10]= 0b01111110; 	   pattern[11]= 0b01111110;	   pattern[12]= 0b00111100;	  pattern[13]= 0b01111110;
				pattern[18]= 0b01111110;	   pattern[19]= 0b01111110;      pattern[20]= 0b01111110;	  pattern[21]= 0b01111110;
				pattern[26]= 0b00011000;	   pattern[27]= 0b01100000;      pattern[28]= 0b01100110;	  pattern[29]= 0b00011000; 
				pattern[34]= 0b00011000;	   pattern[35]= 0b01100000;      pattern[36]= 0b01100110;	  pattern[37]= 0b00011000;
				pattern[42]= 0b00011000;	   pattern[43]= 0b01100000;      pattern[44]= 0b01100110;	  pattern[45]= 0b00011000;
			    pattern[50]= 0b00011000;	   pattern[51]= 0b01100000;      pattern[52]= 0b01110000;	  pattern[53]= 0b00011000;
			    pattern[58]= 0b00011000;	   pattern[59]= 0b01111110;	   pattern[60]= 0b00111000;    pattern[61]= 0b00011000;
			    pattern[66]= 0b00011000;	   pattern[67]= 0b01111110;	   pattern[68]= 0b00011100;	 pattern[69]= 0b00011000;
			    pattern[74]= 0b00011000;	   pattern[75]= 0b01100000;      pattern[76]= 0b00001110;	 pattern[77]= 0b00011000;
			    pattern[82]= 0b00011000;	   pattern[83]= 0b01100000;      pattern[84]= 0b01100110;	  pattern[85]= 0b00011000;
			    pattern[90]= 0b00011000;	   pattern[91]= 0b01100000;      pattern[92]= 0b01100110;	 pattern[93]= 0b00011000;
			    pattern[98]= 0b00011000;	   pattern[99]= 0b01100000;      pattern[100]= 0b01100110;	  pattern[101]= 0b00011000;
			    pattern[106]= 0b00011000;	   pattern[107]= 0b01111110;	   pattern[108]= 0b01111110;	 pattern[109]= 0b00011000;
			    pattern[114]= 0b00011000;	   pattern[115]= 0b01111110;	    pattern[116]= 0b00111100;	 pattern[117]= 0b00011000;
				
				byte patternRed[] = pattern;
				
			    pattern = new byte[128];
				
				byte patternGreen[] = pattern;
				byte template[] = new byte[293];
			
				template[0]=85;			template[1]=(byte)0xAA;		template[2]=(byte)0xFA;		template[3]=(byte)0xFF;			
				template[4]=32;			template[5]=8;				template[6]=4;				template[7]=0;
				template[8]=1;			template[9]=1;				template[10]=1;				template[11]=1;			
				template[12]=1;			template[13]=1;				template[14]=1;				template[15]=1;				
				template[16]=1;			template[17]=1;				template[18]=1;				template[19]=1;				
				template[20]=1;			template[21]=1;				template[22]=1;				template[23]=1;			
				template[24]=1;			
			
				template[25]=5;			template[26]=5;				template[27]=5;				template[28]=5;				
				template[29]=5;			template[30]=5;				template[31]=5;				template[32]=5;				
				template[33]=1;			
				
				template[34]=(byte)0xFF;	
			    
				template[45]=0b01111110; 	   template[46]=0b01111110;	   template[47]=0b00111100;	  template[48]=0b01111110;
				template[53]=0b01111110;	   template[54]=0b01111110;      template[55]=0b01111110;	  template[56]=0b01111110;
				template[61]=0b00011000;	   template[62]=0b01100000;      template[63]=0b01100110;	  template[64]=0b00011000; 
				template[69]=0b00011000;	   template[70]=0b01100000;      template[71]=0b01100110;	  template[72]=0b00011000;
				template[77]=0b00011000;	   template[78]=0b01100000;      template[79]=0b01100110;	  template[80]=0b00011000;
			    template[85]=0b00011000;	   template[86]=0b01100000;      template[87]=0b01110000;	  template[88]=0b00011000;
				template[93]=0b00011000;	   template[94]=0b01111110;	   template[95]=0b00111000;    template[96]=0b00011000;
				template[101]=0b00011000;	   template[102]=0b01111110;	   template[103]=0b00011100;	 template[104]=0b00011000;
				template[109]=0b00011000;	   template[110]=0b01100000;     template[111]=0b00001110;	 template[112]=0b00011000;
				template[117]=0b00011000;	   template[118]=0b01100000;     template[119]=0b01100110;	  template[120]=0b00011000;
				template[125]=0b00011000;	   template[126]=0b01100000;     template[127]=0b01100110;	 template[128]=0b00011000;
				template[133]=0b00011000;	   template[134]=0b01100000;     template[135]=0b01100110;	  template[136]=0b00011000;
				template[141]=0b00011000;	   template[142]=0b01111110;	   template[143]=0b01111110;	 template[144]=0b00011000;
				template[149]=0b00011000;	   template[150]=0b01111110;	    template[151]=0b00111100;	 template[152]=0b00011000;
			
				template[291]=17;	template[292]=58;
			
				
				byte templateAlias[] = template;
			
				// Same header layout: lead bytes, cduID, four fixed bytes and the frame count,
				// each truncated to one byte.
				protocol[protocolCounter++]=85;			protocol[protocolCounter++]=(byte)0xAA;		protocol[protocolCounter++]=(byte)0xFA;		protocol[protocolCounter++]=(byte)cduID;
				protocol[protocolCounter++]=32;			protocol[protocolCounter++]=8;				protocol[protocolCounter++]=4;				protocol[protocolCounter++]=0;
				// The frame count is written before any per-frame data, and all later sections are
				// sized from this same value.
				protocol[protocolCounter++]=(byte)totalNumberOfFrames;
				
				// inMode, repeated eight times per frame.
				for(int i=0;i<totalNumberOfFrames;i++)
				{
					protocol[protocolCounter++]=(byte)inMode;			protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;
					protocol[protocolCounter++]=(byte)inMode;			protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;
				}
				
				// Zero bytes for every frame but the last, then outMode for the last frame, as in
				// bar2000.
				for(int i=0;i<(totalNumberOfFrames-1);i++)
				{
					protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode;protocol[protocolCounter++]=(byte)zeroMode;
					protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode;protocol[protocolCounter++]=(byte)zeroMode;
				}
				// outMode goes only into the last frame's eight slots.
				protocol[protocolCounter++]=(byte)outMode;			protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;
				protocol[protocolCounter++]=(byte)outMode;			protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;
				
				
				// speed, repeated eight times per frame.
				for(int i=0;i<totalNumberOfFrames;i++)
				{
					protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;				protocol[protocolCounter++]=(byte)speed;
					protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;				protocol[protocolCounter++]=(byte)speed;
				}
				
				// All flash bytes come first, one per frame, and all stop bytes follow in the next
				// loop.
				for(int i=0;i<totalNumberOfFrames;i++)
				{
				protocol[protocolCounter++]=(byte)flash;	
				}
				
				for(int i=0;i<totalNumberOfFrames;i++)
				{
				protocol[protocolCounter++]=(byte)stop;	
				}	
				
				// This call is the only one that differs from bar2000. The two colour arguments
				// are read as eq colour constants, not as on/off flags.
				final_bitmap = formBitmapForCDUPrefix(message, totalNumberOfFrames, ticketNumberColor, prefixColor, language);
				
				// Copies 256 bytes per frame in frame order, straight after the stop bytes.
				for(int i=0;i<totalNumberOfFrames;i++)
				{
					for(int j=0;j<256;j++)
					{	
						protocol[protocolCounter++]=final_bitmap[j+i*256];
					}
				}
				// Same checksum range: index 3 up to the end of the bitmap, summed as unsigned
				// bytes.
				for(int i=3;i<protocolCounter;i++)
					checksum = checksum+	(protocol[i]&0xFF);
				
				// High byte of the sum, then low byte, which brings protocolCounter to
				// protocol.length.
				protocol[protocolCounter++]=(byte)((byte)(checksum/256)&0xFF);
				protocol[protocolCounter++]=(byte)((byte)(checksum%256)&0xFF);
				
				// The packet goes out only after both checksum bytes are in place.
				serial.write(protocol);		
				
			}
	
	/**
	 * Overload for a unit with a direction arrow. On top of the shared packet layout, it prints
	 * debug lines to standard output. It builds the bitmap with the seven-argument formBitmap,
	 * which assigns the counter number, ticket number and arrow colours to character columns
	 * according to direction.
	 */
	public static void bar2000(int sduID, String messageOrig, int inMode, int outMode, int speed,
				int flash, int stop, int direction, int counterNumberColor, int ticketNumberColor, 
				int arrowColor, String language) throws Throwable
	{
		
		String message = null;
		// Trace output only; none of these prints affect the packet.
		System.out.println("ID: "+sduID);
		System.out.println("Actual Message: "+messageOrig.length());
		// The padding rule is the same as in bar2000. For example, a 5-character message gets 3
		// spaces and the trace prints "to add Message: 3".
		if(messageOrig.length()<8)
		{
			char[] messageToAdd = new char [8-messageOrig.length()];
			System.out.printf("to add Message: %d\r\n", 8-messageOrig.length());
			for(int i=0;i<(8-messageOrig.length());i++)
				{
				messageToAdd[i]=' ';
				}
			String padding = String.valueOf(messageToAdd);
			message = messageOrig+padding;
			
		}
		else if((messageOrig.length()%8)!=0)
		{
			char[] messageToAdd = new char [8-(messageOrig.length()%8)];
			System.out.printf("to add Message: %d\r\n", 8-(messageOrig.length()%8));
			for(int i=0;i<(8-(messageOrig.length()%8));i++)
				{
					messageToAdd[i]=' ';
					// Prints each pad character in hex, so every line reads 20, the code of a
					// space.
					System.out.println(Integer.toHexString(messageToAdd[i]));
				}
			String padding = String.valueOf(messageToAdd);
			message = messageOrig+padding;
			
		}
		
		else
			message = messageOrig;
		
		// The padded message and its length, which is always a multiple of 8 at this point.
		System.out.println("Final Message: "+message+" Length: "+message.length());
		
		// One frame per eight characters, and the trace below shows the count.
		int totalNumberOfFrames = message.length()/8;
		
		System.out.println("Total Number of Frames: "+totalNumberOfFrames);
							
		// 11 fixed bytes plus 282 per frame, as in the other two entry points.
		byte protocol[] = new byte[11+282*totalNumberOfFrames];
		
		int protocolCounter = 0;
		int zeroMode = 0;
		int checksum=0;
		
		byte final_bitmap[] = new byte[totalNumberOfFrames*128*2];
		byte pattern[] = new byte[128];
		
		pattern[10]= 0b01111110; 	   pattern[11]= 0b01111110;	   pattern[12]= 0b00111100;	  pattern[13]= 0b01111110;
		pattern[18]= 0b01111110;	   pattern[19]= 0b01111110;      pattern[20]= 0b01111110;	  pattern[21]= 0b01111110;
		pattern[26]= 0b00011000;	   pattern[27]= 0b01100000;      pattern[28]= 0b01100110;	  pattern[29]= 0b00011000; 
		pattern[34]= 0b00011000;	   pattern[35]= 0b01100000;      pattern[36]= 0b01100110;	  pattern[37]= 0b00011000;
		pattern[42]= 0b00011000;	   pattern[43]= 0b01100000;      pattern[44]= 0b01100110;	  pattern[45]= 0b00011000;
	    pattern[50]= 0b00011000;	   pattern[51]= 0b01100000;      pattern[52]= 0b01110000;	  pattern[53]= 0b00011000;
	    pattern[58]= 0b00011000;	   pattern[59]= 0b01111110;	   pattern[60]= 0b00111000;    pattern[61]= 0b00011000;
	    pattern[66]= 0b00011000;	   pattern[67]= 0b01111110;	   pattern[68]= 0b00011100;	 pattern[69]= 0b00011000;
	    pattern[74]= 0b00011000;	   pattern[75]= 0b01100000;      pattern[76]= 0b00001110;	 pattern[77]= 0b00011000;
	    pattern[82]= 0b00011000;	   pattern[83]= 0b01100000;      pattern[84]= 0b01100110;	  pattern[85]= 0b00011000;
	    pattern[90]= 0b00011000;	   pattern[91]= 0b01100000;      pattern[92]= 0b01100110;	 pattern[93]= 0b00011000;
	    pattern[98]= 0b00011000;	   pattern[99]= 0b01100000;      pattern[100]= 0b01100110;	  pattern[101]= 0b00011000;
	    pattern[106]= 0b00011000;	   pattern[107]= 0b01111110;	   pattern[108]= 0b01111110;	 pattern[109]= 0b00011000;
	    pattern[114]= 0b00011000;	   pattern[115]= 0b01111110;	    pattern[116]= 0b00111100;	 pattern[117]= 0b00011000;
		
		byte patternRed[] = pattern;
		
	    pattern = new byte[128];
		
		byte patternGreen[] = pattern;
		byte template[] = new byte[293];
	
		template[0]=85;			template[1]=(byte)0xAA;		template[2]=(byte)0xFA;		template[3]=(byte)0xFF;			
		template[4]=32;			template[5]=8;				template[6]=4;				template[7]=0;
		template[8]=1;			template[9]=1;				template[10]=1;				template[11]=1;			
		template[12]=1;			template[13]=1;				template[14]=1;				template[15]=1;				
		template[16]=1;			template[17]=1;				template[18]=1;				template[19]=1;				
		template[20]=1;			template[21]=1;				template[22]=1;				template[23]=1;			
		template[24]=1;			
	
		template[25]=5;			template[26]=5;				template[27]=5;				template[28]=5;				
		template[29]=5;			template[30]=5;				template[31]=5;				template[32]=5;				
		template[33]=1;			
		
		template[34]=(byte)0xFF;	
	    
		template[45]=0b01111110; 	   template[46]=0b01111110;	   template[47]=0b00111100;	  template[48]=0b01111110;
		template[53]=0b01111110;	   template[54]=0b01111110;      template[55]=0b01111110;	  template[56]=0b01111110;
		template[61]=0b00011000;	   template[62]=0b01100000;      template[63]=0b01100110;	  template[64]=0b00011000; 
		template[69]=0b00011000;	   template[70]=0b01100000;      template[71]=0b01100110;	  template[72]=0b00011000;
		template[77]=0b00011000;	   template[78]=0b01100000;      template[79]=0b01100110;	  template[80]=0b00011000;
	    template[85]=0b00011000;	   template[86]=0b01100000;      template[87]=0b01110000;	  template[88]=0b00011000;
		template[93]=0b00011000;	   template[94]=0b01111110;	   template[95]=0b00111000;    template[96]=0b00011000;
		template[101]=0b00011000;	   template[102]=0b01111110;	   template[103]=0b00011100;	 template[104]=0b00011000;
		template[109]=0b00011000;	   template[110]=0b01100000;     template[111]=0b00001110;	 template[112]=0b00011000;
		template[117]=0b00011000;	   template[118]=0b01100000;     template[119]=0b01100110;	  template[120]=0b00011000;
		template[125]=0b00011000;	   template[126]=0b01100000;     template[127]=0b01100110;	 template[128]=0b00011000;
		template[133]=0b00011000;	   template[134]=0b01100000;     template[135]=0b01100110;	  template[136]=0b00011000;
		template[141]=0b00011000;	   template[142]=0b01111110;	   template[143]=0b01111110;	 template[144]=0b00011000;
		template[149]=0b00011000;	   template[150]=0b01111110;	    template[151]=0b00111100;	 template[152]=0b00011000;
	
		template[291]=17;	template[292]=58;
	
		
		byte templateAlias[] = template;
	
		// The header carries sduID in byte 3 where the other methods put cduID; the layout is
		// otherwise the same.
		protocol[protocolCounter++]=85;			protocol[protocolCounter++]=(byte)0xAA;		protocol[protocolCounter++]=(byte)0xFA;		protocol[protocolCounter++]=(byte)sduID;
		protocol[protocolCounter++]=32;			protocol[protocolCounter++]=8;				protocol[protocolCounter++]=4;				protocol[protocolCounter++]=0;
		// The frame count is truncated to its low 8 bits, like the ID.
		protocol[protocolCounter++]=(byte)totalNumberOfFrames;
		
		// Eight inMode bytes per frame.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
			protocol[protocolCounter++]=(byte)inMode;			protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;
			protocol[protocolCounter++]=(byte)inMode;			protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;				protocol[protocolCounter++]=(byte)inMode;
		}
		
		// zeroMode fills all frames but the last; with a single frame this loop is skipped.
		for(int i=0;i<(totalNumberOfFrames-1);i++)
		{
			protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode;protocol[protocolCounter++]=(byte)zeroMode;
			protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode; protocol[protocolCounter++]=(byte)zeroMode;protocol[protocolCounter++]=(byte)zeroMode;
		}
		// outMode fills the last frame's eight slots.
		protocol[protocolCounter++]=(byte)outMode;			protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;
		protocol[protocolCounter++]=(byte)outMode;			protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;				protocol[protocolCounter++]=(byte)outMode;
		
		
		// Eight speed bytes per frame.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;				protocol[protocolCounter++]=(byte)speed;
			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;			protocol[protocolCounter++]=(byte)speed;				protocol[protocolCounter++]=(byte)speed;
		}
		
		// One flash byte per frame, then one stop byte per frame in the following loop.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
		protocol[protocolCounter++]=(byte)flash;	
		}
		
		for(int i=0;i<totalNumberOfFrames;i++)
		{
		protocol[protocolCounter++]=(byte)stop;	
		}	
		
		// direction selects the column colour layout inside formBitmap; any value other than
		// eq.right gets the left layout.
		final_bitmap = formBitmap(message, totalNumberOfFrames, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
		
		// 256 bitmap bytes per frame, copied in frame order.
		for(int i=0;i<totalNumberOfFrames;i++)
		{
			for(int j=0;j<256;j++)
			{	
				protocol[protocolCounter++]=final_bitmap[j+i*256];
			}
		}
		// Checksum over index 3 to the end of the bitmap, as unsigned bytes.
		for(int i=3;i<protocolCounter;i++)
			checksum = checksum+	(protocol[i]&0xFF);
		
		// The sum is split into a high byte and a low byte, in that order.
		protocol[protocolCounter++]=(byte)((byte)(checksum/256)&0xFF);
		protocol[protocolCounter++]=(byte)((byte)(checksum%256)&0xFF);
		
		// Sent only after the checksum is complete.
		serial.write(protocol);		
		
	}
	
	/**
	 * Renders message into two colour planes, with one colour for all characters. It reads 16 rows
	 * from the language digit file and from alpha_fonts.txt into the static glyph tables and
	 * builds 16 row bytes per character. It then reorders them row by row across each frame's
	 * eight characters. The result has 256 bytes per frame: 128 for the plane chosen by red, then
	 * 128 for the plane chosen by green.
	 */
	private static byte[] formBitmap(String message, int totalNumberOfFrames, int red, int green, String language)
	{
		// final_bitmap holds two 128-byte planes per frame. bitmap holds 16 row bytes for each of
		// a frame's 8 characters, which is also 128 bytes per frame.
		byte final_bitmap[] = new byte[totalNumberOfFrames*128*2];
		byte []bitmap = new byte[totalNumberOfFrames*128];
		
		// One record of eight '0'/'1' characters, which is one glyph row.
		char[] linebuff = new char[8];
		
		int bufferSize=1; 
		if (System.getProperty("os.name").equals("Linux"))
			bufferSize = 1;
		else
			bufferSize = 2;
		
		bufferSize = 2;
		
		// Two characters are consumed after each row of records, which matches a two-character
		// line ending such as CR LF. A file with one-character line endings would shift every
		// later row by one character per line.
		char[] newlineBuffer = new char[bufferSize];
		
		FileReader fr = null;
		
		// The digit glyphs come from a file chosen by language, while letters and punctuation
		// always come from alpha_fonts.txt; both files are under eq.MEDIAPATH.
		String fontPath = eq.MEDIAPATH + language + "_fonts.txt";
		String alphaPath = eq.MEDIAPATH + "alpha_fonts.txt";
		
		try {
			fr = new FileReader(fontPath);
			} 
			catch (FileNotFoundException e) 
			{
				// without its font file no packet can be built
				throw new UncheckedIOException(e);
			}

		BufferedReader br = new BufferedReader(fr);
		
		// Digit file layout: 16 lines, one per glyph row, each holding ten 8-character records for
		// the digits 0 to 9 in order, followed by the line ending. Row i of digit k is stored at
		// index i of digit k's table.
		for(int i=0;i<16;i++)
		{	
			
			for(int k=0;k<10;k++)
			{
				try {
					// The returned count is not checked, and an IOException is only printed. In
					// either case, any slot this read did not fill keeps the previous record's
					// character, and getAByte converts whatever linebuff holds.
					br.read(linebuff);
				} 
				catch (IOException e) 
				{
					
					e.printStackTrace();
				}
					
				// Each k selects one digit table. Only one of the ten checks matches, so exactly
				// one table entry is written per record.
				if(k==0)zero[i] = getAByte(linebuff);
				if(k==1)one[i] = getAByte(linebuff);
				if(k==2)two[i] = getAByte(linebuff);
				if(k==3)three[i] = getAByte(linebuff);
				if(k==4)four[i] = getAByte(linebuff);
				if(k==5)five[i] = getAByte(linebuff);
				if(k==6)six[i] = getAByte(linebuff);
				if(k==7)seven[i] = getAByte(linebuff);
				if(k==8)eight[i] = getAByte(linebuff);
				if(k==9)nine[i] = getAByte(linebuff);
					
			}
				
			try {
				// Skips the line ending so that the next row starts at its first record.
				br.read(newlineBuffer);
			} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		// Closing br also closes fr; a new FileReader is opened for the alpha file below.
		try {
			br.close();
		} catch (IOException e)
			{
				e.printStackTrace();
			}
			
		try {
			// If alpha_fonts.txt is missing, the build also stops with UncheckedIOException. By
			// then the digit tables have already been overwritten with this language's glyphs.
			fr = new FileReader(alphaPath);
			} 
			catch (FileNotFoundException e) 
			{
				// without its font file no packet can be built
				throw new UncheckedIOException(e);
			}
		
		
		br = new BufferedReader(fr);
		
		// Alpha file layout: 16 lines of 51 eight-character records, which is 408 characters
		// before each line ending. Records 0 to 25 are A to Z, and records 26 to 50 are the
		// punctuation glyphs in the order of the checks below.
		for(int i=0;i<16;i++)
		{	
			
			for(int k=0;k<51;k++)
			{
				try {
					br.read(linebuff);
				} 
				catch (IOException e) 
				{
					
					e.printStackTrace();
				}
					
				// Record k of row i goes to index i of its table; for example, record 2 of row 5
				// becomes C[5].
				if(k==0)A[i] = getAByte(linebuff);
				if(k==1)B[i] = getAByte(linebuff);
				if(k==2)C[i] = getAByte(linebuff);
				if(k==3)D[i] = getAByte(linebuff);
				if(k==4)E[i] = getAByte(linebuff);
				if(k==5)F[i] = getAByte(linebuff);
				if(k==6)G[i] = getAByte(linebuff);
				if(k==7)H[i] = getAByte(linebuff);
				if(k==8)I[i] = getAByte(linebuff);
				if(k==9)J[i] = getAByte(linebuff);
				if(k==10)K[i] = getAByte(linebuff);
				if(k==11)L[i] = getAByte(linebuff);
				if(k==12)M[i] = getAByte(linebuff);
				if(k==13)N[i] = getAByte(linebuff);
				if(k==14)O[i] = getAByte(linebuff);
				if(k==15)P[i] = getAByte(linebuff);
				if(k==16)Q[i] = getAByte(linebuff);
				if(k==17)R[i] = getAByte(linebuff);
				if(k==18)S[i] = getAByte(linebuff);
				if(k==19)T[i] = getAByte(linebuff);
				if(k==20)U[i] = getAByte(linebuff);
				if(k==21)V[i] = getAByte(linebuff);
				if(k==22)W[i] = getAByte(linebuff);
				if(k==23)X[i] = getAByte(linebuff);
				if(k==24)Y[i] = getAByte(linebuff);
				if(k==25)Z[i] = getAByte(linebuff);
				if(k==26)exclamationFont[i] = getAByte(linebuff);
				if(k==27)atFont[i] = getAByte(linebuff);
				if(k==28)hashFont[i] = getAByte(linebuff);
				if(k==29)dollarFont[i] = getAByte(linebuff);
				if(k==30)percentFont[i] = getAByte(linebuff);
				if(k==31)ampersandFont[i] = getAByte(linebuff);
				if(k==32)asteriskFont[i] = getAByte(linebuff);
				if(k==33)openParenFont[i] = getAByte(linebuff);
				if(k==34)closeParenFont[i] = getAByte(linebuff);
				if(k==35)minusFont[i] = getAByte(linebuff);
				if(k==36)plusFont[i] = getAByte(linebuff);
				if(k==37)equalsFont[i] = getAByte(linebuff);
				if(k==38)lessThanFont[i] = getAByte(linebuff);
				if(k==39)greaterThanFont[i] = getAByte(linebuff);
				if(k==40)questionFont[i] = getAByte(linebuff);
				if(k==41)slashFont[i] = getAByte(linebuff);
				if(k==42)backslashFont[i] = getAByte(linebuff);
				if(k==43)semicolonFont[i] = getAByte(linebuff);
				if(k==44)colonFont[i] = getAByte(linebuff);
				if(k==45)apostropheFont[i] = getAByte(linebuff);
				if(k==46)doubleQuoteFont[i] = getAByte(linebuff);
				if(k==47)commaFont[i] = getAByte(linebuff);
				if(k==48)periodFont[i] = getAByte(linebuff);
				if(k==49)leftBraceFont[i] = getAByte(linebuff);
				if(k==50)rightBraceFont[i] = getAByte(linebuff);
				
					
			}
				
			// Skips the two-character line ending after each 408-character row.
			try {
				br.read(newlineBuffer);
			} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		// After this close, all 61 glyph tables hold rows 0 to 15 from the current files.
		try {
			br.close();
		} catch (IOException e)
			{
				e.printStackTrace();
			}

		// rcount is the write index into bitmap and advances by 16 per character, so character c
		// occupies bitmap[c*16] to bitmap[c*16+15].
		int rcount =0;
		
		// Reads exactly totalNumberOfFrames*8 characters, which is the padded length, so charAt
		// stays in range.
		for(int i =0; i<totalNumberOfFrames*8; i++)
		{
			// Maps each character to its glyph table. Case matters: lower-case letters, spaces and
			// any other unlisted character fall to default and give a blank cell.
			switch (message.charAt(i))
			{
			case '!':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)exclamationFont[j];  break;
			case '"':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)doubleQuoteFont[j];  break;
			case '#':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)hashFont[j];  break;
			case '$':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)dollarFont[j]; break;
			case '%':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)percentFont[j];break;
			case '&':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)ampersandFont[j]; break;
			case '\'':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)apostropheFont[j]; break;
			case '(':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)openParenFont[j];  break;
			case ')':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)closeParenFont[j];  break;
			case '*':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)asteriskFont[j];  break;
			case '+':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)plusFont[j];   break;
			case ',':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)commaFont[j];    break;
			case '-':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)minusFont[j];  break;
			case '.':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)periodFont[j]; break;
			case '/':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)slashFont[j]; break;
			case '0':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)zero[j];  break;
			case '1':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)one[j]; break;
			case '2':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)two[j]; break;
			case '3':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)three[j];  break;
			case '4':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)four[j];   break;
			case '5':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)five[j];    break;
			case '6':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)six[j];  break;
			case '7':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)seven[j]; break;
			case '8':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)eight[j]; break;
			case '9':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)nine[j];  break;
			case ':':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)colonFont[j];  break;
			case ';':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)semicolonFont[j];   break;
			case '<':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)lessThanFont[j];   break;
			case '=':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)equalsFont[j];    break;
			case '>':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)greaterThanFont[j];  break;
			case '?':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)questionFont[j]; break;
			case '@':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)atFont[j]; break;
			case 'A':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)A[j];  break;
			case 'B':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)B[j]; break;
			case 'C':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)C[j]; break;
			case 'D':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)D[j];  break;
			case 'E':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)E[j];   break;
			case 'F':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)F[j];    break;
			case 'G':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)G[j];  break;
			case 'H':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)H[j]; break;
			case 'I':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)I[j]; break;
			case 'J':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)J[j];  break;
			case 'K':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)K[j];   break;
			case 'L':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)L[j];   break;
			case 'M':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)M[j];  break;
			case 'N':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)N[j]; break;
			case 'O':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)O[j]; break;
			case 'P':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)P[j];  break;
			case 'Q':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Q[j];  break;
			case 'R':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)R[j];    break;
			case 'S':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)S[j];  break;
			case 'T':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)T[j]; break;
			case 'U':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)U[j]; break;
			case 'V':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)V[j];  break;
			case 'W':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)W[j];   break;
			case 'X':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)X[j];    break;
			case 'Y':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Y[j];  break;
			case 'Z':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Z[j]; break;
			case '\\':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)backslashFont[j]; break;
			case '{':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)leftBraceFont[j];  break;
			case '}':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)rightBraceFont[j];  break;
			// A blank cell of 16 zero bytes; every space added by the callers' padding ends up
			// here.
			default: for(int j=0;j<16;j++) bitmap[rcount++]= 0;  break;
			}
		}

		

		// Reset so that the same counter indexes final_bitmap from its start.
		rcount = 0;
		
			// Each frame k gives 128 first-plane bytes, then 128 second-plane bytes, written row
			// by row: for row i, the eight character columns j are emitted left to right. The
			// source index j*16+i+k*128 picks row i of character j in frame k. For example, frame
			// 1, row 2, column 3 reads bitmap[178] and writes final_bitmap[256+16+3] =
			// final_bitmap[275].
			for(int k=0;k<totalNumberOfFrames;k++)
			{
				// red is compared only with 1; any other value, including other non-zero values,
				// leaves the first plane blank in every frame.
				if(red == 1)
				{
					for(int i=0;i<16;i++)
					{
						for(int j=0;j<8;j++)
						{
							final_bitmap[rcount++]=bitmap[j*16 +i + k* 128];
						}
					}
				}
				else
				{
					// The plane is still written with 128 zero bytes, so the second plane always
					// starts at offset 128 within the frame.
					for(int i=0;i<16;i++)
					{
						for(int j=0;j<8;j++)
						{
							final_bitmap[rcount++]=0;
						}
					}
				}	
				// The second plane follows the same rule with green. With red and green both 1,
				// the same glyph rows appear in both planes.
				if(green == 1)
				{
					for(int i=0;i<16;i++)
					{
						for(int j=0;j<8;j++)
						{
							final_bitmap[rcount++]=bitmap[j*16 +i + k* 128];
						}
					}
				}
				else
				{
					for(int i=0;i<16;i++)
					{
						for(int j=0;j<8;j++)
						{
							final_bitmap[rcount++]=0;
						}
					}
				}	
			}
		
		// 256*frames bytes, matching what the caller copies into the packet.
		return final_bitmap;
	}
	
	/**
	 * Variant of formBitmap that colours each character column separately. It loads and renders
	 * glyphs exactly like the single-colour version. It then builds an eight-entry column colour
	 * table from direction and the three colour arguments and fills each plane only for the
	 * columns whose colour selects that plane.
	 */
	private static byte[] formBitmap(String message, int totalNumberOfFrames, int direction, int counterNumberColor,
			int ticketNumberColor, int arrowColor, String language)
	{
		// Same buffer sizes as the single-colour builder: two 128-byte planes per frame in the
		// result, and 128 row bytes per frame in the glyph buffer.
		byte final_bitmap[] = new byte[totalNumberOfFrames*128*2];
		byte []bitmap = new byte[totalNumberOfFrames*128];
		
		char[] linebuff = new char[8];
		
		int bufferSize=1; 
		if (System.getProperty("os.name").equals("Linux"))
			bufferSize = 1;
		else
			bufferSize = 2;
		
		bufferSize = 2;
		
		// Two characters are skipped after each row of records, with the same line-ending
		// assumption as in the single-colour builder.
		char[] newlineBuffer = new char[bufferSize];
		
		FileReader fr = null;
		
		// Fonts are re-read on every call, so changes to the files take effect at the next packet.
		String fontPath = eq.MEDIAPATH + language + "_fonts.txt";
		String alphaPath = eq.MEDIAPATH + "alpha_fonts.txt";
		
		try {
			fr = new FileReader(fontPath);
			} 
			catch (FileNotFoundException e) 
			{
				// without its font file no packet can be built
				throw new UncheckedIOException(e);
			}

		BufferedReader br = new BufferedReader(fr);
		
		// Same 16-row digit read as in the single-colour builder; the static tables are
		// overwritten in place.
		for(int i=0;i<16;i++)
		{	
			
			for(int k=0;k<10;k++)
			{
				try {
					// A short or failed read leaves earlier characters in linebuff, which are then
					// converted as they are.
					br.read(linebuff);
				} 
				catch (IOException e) 
				{
					
					e.printStackTrace();
				}
					
				if(k==0)zero[i] = getAByte(linebuff);
				if(k==1)one[i] = getAByte(linebuff);
				if(k==2)two[i] = getAByte(linebuff);
				if(k==3)three[i] = getAByte(linebuff);
				if(k==4)four[i] = getAByte(linebuff);
				if(k==5)five[i] = getAByte(linebuff);
				if(k==6)six[i] = getAByte(linebuff);
				if(k==7)seven[i] = getAByte(linebuff);
				if(k==8)eight[i] = getAByte(linebuff);
				if(k==9)nine[i] = getAByte(linebuff);
					
			}
				
			try {
				br.read(newlineBuffer);
			} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		try {
			br.close();
		} catch (IOException e)
			{
				e.printStackTrace();
			}
			
		try {
			fr = new FileReader(alphaPath);
			} 
			catch (FileNotFoundException e) 
			{
				// without its font file no packet can be built
				throw new UncheckedIOException(e);
			}
		
		
		br = new BufferedReader(fr);
		
		// 51 alpha records per row, mapped to tables in the same k order as in the single-colour
		// builder.
		for(int i=0;i<16;i++)
		{	
			
			for(int k=0;k<51;k++)
			{
				try {
					br.read(linebuff);
				} 
				catch (IOException e) 
				{
					
					e.printStackTrace();
				}
					
				if(k==0)A[i] = getAByte(linebuff);
				if(k==1)B[i] = getAByte(linebuff);
				if(k==2)C[i] = getAByte(linebuff);
				if(k==3)D[i] = getAByte(linebuff);
				if(k==4)E[i] = getAByte(linebuff);
				if(k==5)F[i] = getAByte(linebuff);
				if(k==6)G[i] = getAByte(linebuff);
				if(k==7)H[i] = getAByte(linebuff);
				if(k==8)I[i] = getAByte(linebuff);
				if(k==9)J[i] = getAByte(linebuff);
				if(k==10)K[i] = getAByte(linebuff);
				if(k==11)L[i] = getAByte(linebuff);
				if(k==12)M[i] = getAByte(linebuff);
				if(k==13)N[i] = getAByte(linebuff);
				if(k==14)O[i] = getAByte(linebuff);
				if(k==15)P[i] = getAByte(linebuff);
				if(k==16)Q[i] = getAByte(linebuff);
				if(k==17)R[i] = getAByte(linebuff);
				if(k==18)S[i] = getAByte(linebuff);
				if(k==19)T[i] = getAByte(linebuff);
				if(k==20)U[i] = getAByte(linebuff);
				if(k==21)V[i] = getAByte(linebuff);
				if(k==22)W[i] = getAByte(linebuff);
				if(k==23)X[i] = getAByte(linebuff);
				if(k==24)Y[i] = getAByte(linebuff);
				if(k==25)Z[i] = getAByte(linebuff);
				if(k==26)exclamationFont[i] = getAByte(linebuff);
				if(k==27)atFont[i] = getAByte(linebuff);
				if(k==28)hashFont[i] = getAByte(linebuff);
				if(k==29)dollarFont[i] = getAByte(linebuff);
				if(k==30)percentFont[i] = getAByte(linebuff);
				if(k==31)ampersandFont[i] = getAByte(linebuff);
				if(k==32)asteriskFont[i] = getAByte(linebuff);
				if(k==33)openParenFont[i] = getAByte(linebuff);
				if(k==34)closeParenFont[i] = getAByte(linebuff);
				if(k==35)minusFont[i] = getAByte(linebuff);
				if(k==36)plusFont[i] = getAByte(linebuff);
				if(k==37)equalsFont[i] = getAByte(linebuff);
				if(k==38)lessThanFont[i] = getAByte(linebuff);
				if(k==39)greaterThanFont[i] = getAByte(linebuff);
				if(k==40)questionFont[i] = getAByte(linebuff);
				if(k==41)slashFont[i] = getAByte(linebuff);
				if(k==42)backslashFont[i] = getAByte(linebuff);
				if(k==43)semicolonFont[i] = getAByte(linebuff);
				if(k==44)colonFont[i] = getAByte(linebuff);
				if(k==45)apostropheFont[i] = getAByte(linebuff);
				if(k==46)doubleQuoteFont[i] = getAByte(linebuff);
				if(k==47)commaFont[i] = getAByte(linebuff);
				if(k==48)periodFont[i] = getAByte(linebuff);
				if(k==49)leftBraceFont[i] = getAByte(linebuff);
				if(k==50)rightBraceFont[i] = getAByte(linebuff);
				
					
			}
				
			try {
				br.read(newlineBuffer);
			} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		try {
			br.close();
		} catch (IOException e)
			{
				e.printStackTrace();
			}

		// Glyph rendering is identical to the single-colour builder: 16 bytes per character in
		// message order.
		int rcount =0;
		
		for(int i =0; i<totalNumberOfFrames*8; i++)
		{
			switch (message.charAt(i))
			{
			case '!':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)exclamationFont[j];  break;
			case '"':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)doubleQuoteFont[j];  break;
			case '#':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)hashFont[j];  break;
			case '$':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)dollarFont[j]; break;
			case '%':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)percentFont[j];break;
			case '&':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)ampersandFont[j]; break;
			case '\'':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)apostropheFont[j]; break;
			case '(':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)openParenFont[j];  break;
			case ')':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)closeParenFont[j];  break;
			case '*':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)asteriskFont[j];  break;
			case '+':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)plusFont[j];   break;
			case ',':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)commaFont[j];    break;
			case '-':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)minusFont[j];  break;
			case '.':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)periodFont[j]; break;
			case '/':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)slashFont[j]; break;
			case '0':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)zero[j];  break;
			case '1':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)one[j]; break;
			case '2':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)two[j]; break;
			case '3':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)three[j];  break;
			case '4':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)four[j];   break;
			case '5':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)five[j];    break;
			case '6':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)six[j];  break;
			case '7':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)seven[j]; break;
			case '8':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)eight[j]; break;
			case '9':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)nine[j];  break;
			case ':':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)colonFont[j];  break;
			case ';':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)semicolonFont[j];   break;
			case '<':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)lessThanFont[j];   break;
			case '=':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)equalsFont[j];    break;
			case '>':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)greaterThanFont[j];  break;
			case '?':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)questionFont[j]; break;
			case '@':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)atFont[j]; break;
			case 'A':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)A[j];  break;
			case 'B':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)B[j]; break;
			case 'C':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)C[j]; break;
			case 'D':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)D[j];  break;
			case 'E':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)E[j];   break;
			case 'F':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)F[j];    break;
			case 'G':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)G[j];  break;
			case 'H':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)H[j]; break;
			case 'I':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)I[j]; break;
			case 'J':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)J[j];  break;
			case 'K':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)K[j];   break;
			case 'L':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)L[j];   break;
			case 'M':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)M[j];  break;
			case 'N':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)N[j]; break;
			case 'O':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)O[j]; break;
			case 'P':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)P[j];  break;
			case 'Q':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Q[j];  break;
			case 'R':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)R[j];    break;
			case 'S':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)S[j];  break;
			case 'T':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)T[j]; break;
			case 'U':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)U[j]; break;
			case 'V':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)V[j];  break;
			case 'W':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)W[j];   break;
			case 'X':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)X[j];    break;
			case 'Y':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Y[j];  break;
			case 'Z':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Z[j]; break;
			case '\\':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)backslashFont[j]; break;
			case '{':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)leftBraceFont[j];  break;
			case '}':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)rightBraceFont[j];  break;
			// Blank cell for spaces, lower-case letters and any other character without a case.
			default: for(int j=0;j<16;j++) bitmap[rcount++]= 0;  break;
			}
		}

		
		

		// One colour per character column 0 to 7; the same eight colours apply in every frame.
		int colorArray[] = new int[8];
		// Only eq.right selects this layout; every other direction value gets the else layout.
		if(direction == eq.right)
		{
			//RIGHT DIRECTION 
			colorArray[0]= ticketNumberColor;
			colorArray[1]= ticketNumberColor;
			colorArray[2]= ticketNumberColor;
			colorArray[3]= ticketNumberColor;
			// Columns 0 to 3 take ticketNumberColor, column 4 the fixed value 255, columns 5 and 6
			// counterNumberColor and column 7 arrowColor. Column 4 is filled in a plane only if
			// 255 equals one of the eq colour constants tested below.
			colorArray[4]= 255;
			colorArray[5]= counterNumberColor;
			colorArray[6]= counterNumberColor;
			colorArray[7]= arrowColor;
		}
		else
		{
			//LEFT DIRECTION
			colorArray[0]= arrowColor; 
			colorArray[1]= ticketNumberColor;
			colorArray[2]= ticketNumberColor;
			colorArray[3]= ticketNumberColor;
			colorArray[4]= ticketNumberColor;
			// Column 5 gets the fixed 255 here, one column later than in the right layout, because
			// the arrow takes column 0 and the ticket number columns shift to 1 to 4.
			colorArray[5]= 255;
			colorArray[6]= counterNumberColor;
			colorArray[7]= counterNumberColor;
			
		}
		
		// Restarts at the beginning of final_bitmap for the plane output.
		rcount = 0;
		
		// For each frame, the first 128 bytes form the plane for eq.red and eq.orange columns, and
		// the next 128 bytes form the plane for eq.green and eq.orange columns. Both are written
		// row by row over the eight columns, as in the single-colour builder.
		for(int k=0;k<totalNumberOfFrames;k++)
		{
				for(int i=0;i<16;i++)
				{
					for(int j=0;j<8;j++)
					{
						// A column appears in this plane when its colour is eq.red or eq.orange;
						// otherwise its byte is 0. For example, with arrowColor set to eq.green in
						// the left layout, column 0 is 0 here and is copied in the second plane.
						if(((colorArray[j] == eq.red ? 1:0) | (colorArray[j] == eq.orange ? 1:0)) !=0)
						{
							final_bitmap[rcount++]=bitmap[j*16 +i + k* 128];
						}
						else
						{
							final_bitmap[rcount++]=0;
						}
					}
				}
				for(int i=0;i<16;i++)
				{
					for(int j=0;j<8;j++)
					{
						// Second plane: eq.green and eq.orange columns are copied, so an eq.orange
						// column shows the same glyph row in both planes.
						if(((colorArray[j] == eq.green ? 1:0) | (colorArray[j] == eq.orange ? 1:0)) !=0)
						{
							final_bitmap[rcount++]=bitmap[j*16 +i + k* 128];
						}
						else
						{
							final_bitmap[rcount++]=0;
						}
					}
				}	
				
			}
		
		// Same 256-bytes-per-frame result as the single-colour builder.
		return final_bitmap;
		
	}
	
	/**
	 * Bitmap builder for the prefix layout. Glyph loading and rendering match the other builders.
	 * The fixed colour table gives column 0 prefixColor, columns 1 to 4 ticketNumberColor and
	 * columns 5 to 7 the value 255.
	 */
	private static byte[] formBitmapForCDUPrefix(String message, int totalNumberOfFrames, 
			int ticketNumberColor, int prefixColor, String language)
	{
		// Two 128-byte planes per frame for the result, and 128 row bytes per frame for the
		// rendered glyphs.
		byte final_bitmap[] = new byte[totalNumberOfFrames*128*2];
		byte []bitmap = new byte[totalNumberOfFrames*128];
		
		char[] linebuff = new char[8];
		
		int bufferSize=1; 
		if (System.getProperty("os.name").equals("Linux"))
			bufferSize = 1;
		else
			bufferSize = 2;
		
		bufferSize = 2;
		
		// Two characters are consumed after each row of records, as in the other builders.
		char[] newlineBuffer = new char[bufferSize];
		
		FileReader fr = null;
		
		// Digit glyphs depend on language, while letters and punctuation always come from
		// alpha_fonts.txt.
		String fontPath = eq.MEDIAPATH + language + "_fonts.txt";
		String alphaPath = eq.MEDIAPATH + "alpha_fonts.txt";
		
		try {
			fr = new FileReader(fontPath);
			} 
			catch (FileNotFoundException e) 
			{
				// without its font file no packet can be built
				throw new UncheckedIOException(e);
			}

		BufferedReader br = new BufferedReader(fr);
		
		// Same digit read: ten 8-character records for each of 16 rows.
		for(int i=0;i<16;i++)
		{	
			
			for(int k=0;k<10;k++)
			{
				try {
					br.read(linebuff);
				} 
				catch (IOException e) 
				{
					
					e.printStackTrace();
				}
					
				if(k==0)zero[i] = getAByte(linebuff);
				if(k==1)one[i] = getAByte(linebuff);
				if(k==2)two[i] = getAByte(linebuff);
				if(k==3)three[i] = getAByte(linebuff);
				if(k==4)four[i] = getAByte(linebuff);
				if(k==5)five[i] = getAByte(linebuff);
				if(k==6)six[i] = getAByte(linebuff);
				if(k==7)seven[i] = getAByte(linebuff);
				if(k==8)eight[i] = getAByte(linebuff);
				if(k==9)nine[i] = getAByte(linebuff);
					
			}
				
			try {
				br.read(newlineBuffer);
			} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		try {
			br.close();
		} catch (IOException e)
			{
				e.printStackTrace();
			}
			
		try {
			// A missing alpha file stops the build with UncheckedIOException after the digit
			// tables have been replaced.
			fr = new FileReader(alphaPath);
			} 
			catch (FileNotFoundException e) 
			{
				// without its font file no packet can be built
				throw new UncheckedIOException(e);
			}
		
		
		br = new BufferedReader(fr);
		
		// Same alpha read: 51 records for each of 16 rows, in the fixed k order.
		for(int i=0;i<16;i++)
		{	
			
			for(int k=0;k<51;k++)
			{
				try {
					br.read(linebuff);
				} 
				catch (IOException e) 
				{
					
					e.printStackTrace();
				}
					
				if(k==0)A[i] = getAByte(linebuff);
				if(k==1)B[i] = getAByte(linebuff);
				if(k==2)C[i] = getAByte(linebuff);
				if(k==3)D[i] = getAByte(linebuff);
				if(k==4)E[i] = getAByte(linebuff);
				if(k==5)F[i] = getAByte(linebuff);
				if(k==6)G[i] = getAByte(linebuff);
				if(k==7)H[i] = getAByte(linebuff);
				if(k==8)I[i] = getAByte(linebuff);
				if(k==9)J[i] = getAByte(linebuff);
				if(k==10)K[i] = getAByte(linebuff);
				if(k==11)L[i] = getAByte(linebuff);
				if(k==12)M[i] = getAByte(linebuff);
				if(k==13)N[i] = getAByte(linebuff);
				if(k==14)O[i] = getAByte(linebuff);
				if(k==15)P[i] = getAByte(linebuff);
				if(k==16)Q[i] = getAByte(linebuff);
				if(k==17)R[i] = getAByte(linebuff);
				if(k==18)S[i] = getAByte(linebuff);
				if(k==19)T[i] = getAByte(linebuff);
				if(k==20)U[i] = getAByte(linebuff);
				if(k==21)V[i] = getAByte(linebuff);
				if(k==22)W[i] = getAByte(linebuff);
				if(k==23)X[i] = getAByte(linebuff);
				if(k==24)Y[i] = getAByte(linebuff);
				if(k==25)Z[i] = getAByte(linebuff);
				if(k==26)exclamationFont[i] = getAByte(linebuff);
				if(k==27)atFont[i] = getAByte(linebuff);
				if(k==28)hashFont[i] = getAByte(linebuff);
				if(k==29)dollarFont[i] = getAByte(linebuff);
				if(k==30)percentFont[i] = getAByte(linebuff);
				if(k==31)ampersandFont[i] = getAByte(linebuff);
				if(k==32)asteriskFont[i] = getAByte(linebuff);
				if(k==33)openParenFont[i] = getAByte(linebuff);
				if(k==34)closeParenFont[i] = getAByte(linebuff);
				if(k==35)minusFont[i] = getAByte(linebuff);
				if(k==36)plusFont[i] = getAByte(linebuff);
				if(k==37)equalsFont[i] = getAByte(linebuff);
				if(k==38)lessThanFont[i] = getAByte(linebuff);
				if(k==39)greaterThanFont[i] = getAByte(linebuff);
				if(k==40)questionFont[i] = getAByte(linebuff);
				if(k==41)slashFont[i] = getAByte(linebuff);
				if(k==42)backslashFont[i] = getAByte(linebuff);
				if(k==43)semicolonFont[i] = getAByte(linebuff);
				if(k==44)colonFont[i] = getAByte(linebuff);
				if(k==45)apostropheFont[i] = getAByte(linebuff);
				if(k==46)doubleQuoteFont[i] = getAByte(linebuff);
				if(k==47)commaFont[i] = getAByte(linebuff);
				if(k==48)periodFont[i] = getAByte(linebuff);
				if(k==49)leftBraceFont[i] = getAByte(linebuff);
				if(k==50)rightBraceFont[i] = getAByte(linebuff);
				
					
			}
				
			try {
				br.read(newlineBuffer);
			} catch (IOException e)
				{
					e.printStackTrace();
				}
				
		}
		try {
			br.close();
		} catch (IOException e)
			{
				e.printStackTrace();
			}

		// Renders 16 bytes per character in message order, with blank cells for characters without
		// a case.
		int rcount =0;
		
		for(int i =0; i<totalNumberOfFrames*8; i++)
		{
			switch (message.charAt(i))
			{
			case '!':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)exclamationFont[j];  break;
			case '"':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)doubleQuoteFont[j];  break;
			case '#':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)hashFont[j];  break;
			case '$':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)dollarFont[j]; break;
			case '%':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)percentFont[j];break;
			case '&':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)ampersandFont[j]; break;
			case '\'':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)apostropheFont[j]; break;
			case '(':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)openParenFont[j];  break;
			case ')':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)closeParenFont[j];  break;
			case '*':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)asteriskFont[j];  break;
			case '+':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)plusFont[j];   break;
			case ',':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)commaFont[j];    break;
			case '-':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)minusFont[j];  break;
			case '.':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)periodFont[j]; break;
			case '/':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)slashFont[j]; break;
			case '0':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)zero[j];  break;
			case '1':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)one[j]; break;
			case '2':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)two[j]; break;
			case '3':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)three[j];  break;
			case '4':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)four[j];   break;
			case '5':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)five[j];    break;
			case '6':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)six[j];  break;
			case '7':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)seven[j]; break;
			case '8':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)eight[j]; break;
			case '9':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)nine[j];  break;
			case ':':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)colonFont[j];  break;
			case ';':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)semicolonFont[j];   break;
			case '<':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)lessThanFont[j];   break;
			case '=':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)equalsFont[j];    break;
			case '>':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)greaterThanFont[j];  break;
			case '?':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)questionFont[j]; break;
			case '@':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)atFont[j]; break;
			case 'A':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)A[j];  break;
			case 'B':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)B[j]; break;
			case 'C':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)C[j]; break;
			case 'D':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)D[j];  break;
			case 'E':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)E[j];   break;
			case 'F':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)F[j];    break;
			case 'G':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)G[j];  break;
			case 'H':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)H[j]; break;
			case 'I':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)I[j]; break;
			case 'J':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)J[j];  break;
			case 'K':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)K[j];   break;
			case 'L':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)L[j];   break;
			case 'M':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)M[j];  break;
			case 'N':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)N[j]; break;
			case 'O':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)O[j]; break;
			case 'P':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)P[j];  break;
			case 'Q':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Q[j];  break;
			case 'R':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)R[j];    break;
			case 'S':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)S[j];  break;
			case 'T':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)T[j]; break;
			case 'U':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)U[j]; break;
			case 'V':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)V[j];  break;
			case 'W':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)W[j];   break;
			case 'X':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)X[j];    break;
			case 'Y':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Y[j];  break;
			case 'Z':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)Z[j]; break;
			case '\\':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)backslashFont[j]; break;
			case '{':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)leftBraceFont[j];  break;
			case '}':for(int j=0;j<16;j++) bitmap[rcount++]= (byte)rightBraceFont[j];  break;
			// Padding spaces and unlisted characters become 16 zero bytes.
			default: for(int j=0;j<16;j++) bitmap[rcount++]= 0;  break;
			}
		}

		
		

		// Unlike the direction builder, this table depends only on the two colour arguments, and
		// columns 5 to 7 always get 255.
		int colorArray[] = new int[8];
		
		colorArray[0]= prefixColor;
		colorArray[1]= ticketNumberColor;
		colorArray[2]= ticketNumberColor;
		colorArray[3]= ticketNumberColor;
		colorArray[4]= ticketNumberColor;
		colorArray[5]= 255;
		colorArray[6]= 255;
		colorArray[7]= 255;
		
		
		
		rcount = 0;
		
		// Plane split as in the direction builder: eq.red and eq.orange columns go in the first
		// 128 bytes of each frame, and eq.green and eq.orange columns go in the second 128.
		for(int k=0;k<totalNumberOfFrames;k++)
		{
				for(int i=0;i<16;i++)
				{
					for(int j=0;j<8;j++)
					{
						// Tests each column against eq.red or eq.orange. The bitwise | on the two
						// 0/1 results acts as a logical or here.
						if(((colorArray[j] == eq.red ? 1:0) | (colorArray[j] == eq.orange ? 1:0)) !=0)
						{
							final_bitmap[rcount++]=bitmap[j*16 +i + k* 128];
						}
						else
						{
							final_bitmap[rcount++]=0;
						}
					}
				}
				for(int i=0;i<16;i++)
				{
					for(int j=0;j<8;j++)
					{
						// Second plane: a column is copied if its colour is eq.green or eq.orange,
						// and is zero otherwise.
						if(((colorArray[j] == eq.green ? 1:0) | (colorArray[j] == eq.orange ? 1:0)) !=0)
						{
							final_bitmap[rcount++]=bitmap[j*16 +i + k* 128];
						}
						else
						{
							final_bitmap[rcount++]=0;
						}
					}
				}	
				
			}
		
		// The returned array has 256 bytes per frame for bar2000ForCDUPrefix to copy.
		return final_bitmap;
		
	}
	

	
	// Turns eight '0'/'1' characters, most significant bit first, into a byte value.
	private static char getAByte(char[] line)
	{
		// result collects the bits. bit holds the value for the current position and is not reset
		// between positions.
		char result = 0;
		char bit = 0;
		
		// Walks from the last character (the least significant bit) back to the first; index 0 is
		// the most significant bit, 0x80. For "01000001", the '1' at index 7 adds 0x01 and the '1'
		// at index 1 adds 0x40, giving 0x41.
		for(int i=7;i>=0;i--)
		{
			// A character other than '0' or '1' changes nothing here, so bit still holds the
			// previous position's value and that bit is ORed in again. At index 7, bit starts at
			// 0, so such a character adds nothing.
			if (line[i] == '0')
				bit = 0;
			else if (line[i] == '1')
			{
				// Maps the position to its weight, halving from 0x80 at index 0 to 0x01 at index
				// 7.
				if (i == 0)
					bit = 0x80;
				else if (i == 1)
					bit = 0x40;
				else if (i == 2)
					bit = 0x20;
				else if (i == 3)
					bit = 0x10;
				else if (i == 4)
					bit = 0x08;
				else if (i == 5)
					bit = 0x04;
				else if (i == 6)
					bit = 0x02;
				else if (i == 7)
					bit = 0x01;
			}
			// The OR accumulates, so the visiting order does not change the result except through
			// the carried-over bit described above.
			result = (char) (result | bit);
		}
		// The mask keeps the value in 0..255. The callers store it in the char tables and later
		// cast it to byte, so 0xFF becomes -1 in the bitmap while keeping the same bit pattern.
		return (char) (result & 0xFF);
	}

}
