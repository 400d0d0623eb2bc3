/*
 * Animates a rippling-water distortion of a background image, with a foreground image, a scrolling
 * text and a bottom caption. init reads settings from applet parameters, grabs the background into
 * INT_IMG, allocates the two height buffers of INT_WMAP and builds the lookup tables; start then
 * runs run on a low-priority thread. Each frame, run advances the wave simulation with AR_wavemap,
 * refracts the background through the new heights with AR_water, swaps CUR and NUO, injects fresh
 * disturbances, draws the texts into the off-screen VSCREEN and paints it, paced by AR_waitfps.
 * The 3D, rain and star helpers share the same trig tables.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class WM_Water extends Applet implements Runnable
{
   String VER = "1.1";
   String REGCODE; 
   String TEXT = null, BTEXT = null, URL = null;
   String NOMI_PICS = null;
   Image IMG, FG_IMG, VSCREEN;
   Graphics GVSCREEN;
   Dimension apDIM;
   Color TEXTCOL, BTEXTCOL, COL;
   Thread RUN;
   int apDX,apDY,SX,RX,RY,RZ,MODE,TEXTH,TEXTF;
	int NUM,DIR,TEXTV,WAIT,TYPE;
	Font f1 = new Font("TimesRoman",Font.PLAIN,12);
	Font f2;
	/**
	 * 1 means demo state: fps counter, demo caption, fixed scroll text and fixed click target;
	 * init sets 0 only when the registration code matches.
	 */
	int _fi=1;
	/**
	 * TIME marks the end of the previous frame; TFPS accumulates frame durations until a full
	 * second has passed.
	 */
	long TIME,TFPS;
	int FPS,PFPS;

	/**
	 * Cosine and sine for each whole degree 0..359; every angle used as an index must stay in that
	 * range.
	 */
	double [] LUTC=new double[360];
	double [] LUTS=new double[360];
    /**
     * Pixel offset for a height difference of -360..359, stored at index difference+360.
     */
    int [] LUTWT=new int[720];

	int [] INT_IMG;
	int BTXTPOS; // 0=left,1=center,2=right
	int FG_X, FG_Y;
	int dFX, dFY;
	
	/**
	 * Two height fields indexed x+y*apDX; CUR and NUO select which holds the newest and which the
	 * older heights, and run swaps them every frame.
	 */
	int [][] INT_WMAP;
	int PW, SUNF, DROPS;
	int NUO=1, CUR=0;
	/**
	 * Position and step of the moving wave source used by MODE 5.
	 */
	int XS=1,YS=1,DXS=1,DYS=1;
	int XPOS, YPOS;
	boolean black;
	        
	public void AR_clear(Graphics g, Color col) {
		g.setColor(col);
		g.fillRect(0,0,apDX,apDY);
	}

	/**
	 * Rotates each scaled, offset vertex about x, then y, then z via the tables, divides by
	 * depth+128 for perspective, and shifts the result to x3d,y3d.
	 */
	public void AR_fill_poly(int x3d,int y3d,int sx,int sy,int sz,int rx,int ry,int rz,Color col,
                                         AR_poly z3,int scal,Graphics g) {
		int px3d[] = new int[z3.nlines];
		int py3d[] = new int[z3.nlines];
		int zz1=128;
		double y2,y3,y4,z2,z3s,x2,x3;	
		for (int l=0;l<z3.nlines;l++) {
			int x=z3.punto[l].x*scal+sx,y=z3.punto[l].y*scal+sy,z=z3.punto[l].z*scal+sz;
			y2=(y)*LUTC[rx] + (z)*LUTS[rx];
			z2=(y)*LUTS[rx] - (z)*LUTC[rx];	
			x3=(x)*LUTC[ry] + (z2)*LUTS[ry];
			z3s=(x)*LUTS[ry] - (z2)*LUTC[ry];
			x2=(x3)*LUTC[rz] + (y2)*LUTS[rz];
			y3=(x3)*LUTS[rz] - (y2)*LUTC[rz];
			y4=(z3s)+zz1;
			px3d[l]=(int)((zz1*x2)/y4)+x3d;
			py3d[l]=(int)((zz1*y3)/y4)+y3d;
		}
		g.setColor(col);
		g.fillPolygon(px3d,py3d,z3.nlines-1);
	}

	/**
	 * Applies the same rotation and projection as AR_fill_poly to both endpoints and draws one
	 * segment between them.
	 */
	public void AR_line(int x3d,int y3d,int sx,int sy,int sz,int rx,int ry,int rz,Color col,int x,int y,int z,int xx
,int yy,int zz,int scal,Graphics g)  {

		int zz1=128;
		double y2,y3,y4,z2,z3,x2,x3,y2s,y3s,y4s,z2s,z3s,x2s,x3s;	
		int px_b_x,px_b_y,px_e_x,px_e_y;
		x=x*scal+sx;y=y*scal+sy;z=z*scal+sz;
		xx=xx*scal+sx;yy=yy*scal+sy;zz=zz*scal+sz;
		y2=(y)*LUTC[rx] + (z)*LUTS[rx];
		z2=(y)*LUTS[rx] - (z)*LUTC[rx];
		y2s=(yy)*LUTC[rx] + (zz)*LUTS[rx];
		z2s=(yy)*LUTS[rx] - (zz)*LUTC[rx];
		x3=(x)*LUTC[ry] + (z2)*LUTS[ry];
		z3=(x)*LUTS[ry] - (z2)*LUTC[ry];
		x3s=(xx)*LUTC[ry] + (z2s)*LUTS[ry];
		z3s=(xx)*LUTS[ry] - (z2s)*LUTC[ry];
		x2=(x3)*LUTC[rz] + (y2)*LUTS[rz];
		y3=(x3)*LUTS[rz] - (y2)*LUTC[rz];
		x2s=(x3s)*LUTC[rz] + (y2s)*LUTS[rz];
		y3s=(x3s)*LUTS[rz] - (y2s)*LUTC[rz];
		y4=(z3)+zz1;
		y4s=(z3s)+zz1;
		px_b_x=(int)((zz1*x2)/y4); px_b_y=(int)((zz1*y3)/y4);
		px_e_x=(int)((zz1*x2s)/y4s); px_e_y=(int)((zz1*y3s)/y4s);

		g.setColor(col);
		g.drawLine(px_b_x+x3d,px_b_y+y3d,px_e_x+x3d,px_e_y+y3d);

	}

	public void AR_putpx(Graphics g,int x,int y,Color col) {
		g.setColor(col);
		g.drawLine(x,y,x,y);
	}
	
	/**
	 * Draws each drop at its position before the move, as an mx by mx+1 rectangle, then moves it
	 * down by my; a drop that was off screen respawns at a random x and up to one applet height
	 * above the top.
	 */
	public AR_drops AR_rain(int mx,int my,Color col,AR_drops r,Graphics g) {
		int wx=0,wy=0;
		for (int l=0;l<r.ndrops-1;l++) {
			wx=r.drop[l].x;wy=r.drop[l].y;
			r.drop[l].y+=my;
			if (wx>apDX || wx<0 || wy>apDY || wy<0) {
				r.drop[l].x=AR_util.AR_rand(apDX);
				r.drop[l].y=AR_util.AR_rand(apDY)-apDY;
			}
			g.setColor(col);
			g.fillRect(wx,wy,mx,mx+1);
		}
		return r;
	}
	
	public void AR_setLUT() 
	{
		int a;
		for (a=0;a<360;a++) {
			LUTC[a]=Math.cos(AR_util.AR_rad(a));
			LUTS[a]=Math.sin(AR_util.AR_rad(a));
		}
		for (a=-360;a<360;a++) {
			// Divides the sine of atan(a) by 4 and scales its tangent back by a, so the sign
			// cancels and every entry is non-negative, e.g. a=100 or a=-100 gives 25.
			LUTWT[a+360]=(int)(Math.tan(Math.asin(Math.sin(Math.atan(a))/4)) * a);
		}
	}

	/**
	 * Projects each star like AR_fill_poly and moves it one unit nearer per call, respawning it
	 * centred on the origin with z in -200..200 once it leaves the screen or passes z=-200.
	 */
	public AR_stars AR_stars(int sx,int sy,int sz,int rx,int ry,int rz,Color col,AR_stars s,Graphics g)
	{
		int zz1=128,px1,py1;
		double y2,y3,y4,z2,z3,x2,x3;	
		int x,y,z;
		for (int l=0;l<s.nstars-1;l++) {
			x=s.star[l].x;y=s.star[l].y;z=s.star[l].z+sz;
			y2=(y)*LUTC[rx] + (z)*LUTS[rx];
			z2=(y)*LUTS[rx] - (z)*LUTC[rx];	
			x3=(x)*LUTC[ry] + (z2)*LUTS[ry];
			z3=(x)*LUTS[ry] - (z2)*LUTC[ry];
			x2=(x3)*LUTC[rz] + (y2)*LUTS[rz];
			y3=(x3)*LUTS[rz] - (y2)*LUTC[rz];
			y4=(z3)+zz1; if (y4==0) y4=1;
			px1=(int)((zz1*x2)/y4); py1=(int)((zz1*y3)/y4); 
			int wx=px1+sx,wy=py1+sy,rr=0;
			s.star[l].z--;
			if (wx>apDX || wx<0 || wy>apDY || wy<0 || z<-200) {
				s.star[l].x=AR_util.AR_rand(apDX)-(apDX>>1);
				if (s.star[l].x==0) s.star[l].x=1;
				s.star[l].y=AR_util.AR_rand(apDY)-(apDY>>1);
				s.star[l].z=AR_util.AR_rand(400)-200;
			}
			// Size grows as z falls, e.g. z=-300 gives 2; zero is raised to 1.
			rr=-(s.star[l].z)>>7;
			if (rr==0) rr=1;
			g.setColor(col);
			g.fillRect(wx,wy,rr,rr);
		}
		return s;
	}

	/**
	 * Sleeps off the remainder of a 1000/what ms frame, e.g. 16 ms at what=60, then publishes the
	 * frame count to PFPS once a second has accumulated.
	 */
	public final synchronized void AR_waitfps(int what)
	{
		long FRAMETIME=1000/what;
		long ELAPSED=System.currentTimeMillis()-TIME;
		if (ELAPSED<FRAMETIME) try { Thread.sleep(FRAMETIME-ELAPSED); } catch (InterruptedException e) {  }
		TFPS+=System.currentTimeMillis()-TIME;
		FPS++;
		if (TFPS>=1000) { TFPS=0; PFPS=FPS; FPS=0; }
		// Measures with f1 metrics, so run sets f1 before calling this.
		if (_fi==1) GVSCREEN.drawString("fps: "+String.valueOf(PFPS),apDX-getFontMetrics(f1).stringWidth("fps: "+String.valueOf(PFPS)),11);
		TIME=System.currentTimeMillis();
	}
	
	/**
	 * Each interior pixel samples INT_IMG displaced according to the height gradient of buffer
	 * NUO; border pixels are copied unchanged.
	 */
	public void AR_water(int water,double ang,Graphics g) {
		int [] IMG_WTR = new int[apDX * apDY];
		for (int pixel,i=0;i<apDX;i++) {
			for (int ii=0;ii<apDY;ii++) {
				pixel=INT_IMG[i+((ii)*apDX)];
				if ((i!=0 && i!=apDX-1) && (ii!=0 && ii!=apDY-1)) {
					// Forward differences to the right and below, clamped so they can index LUTWT.
					int lx=INT_WMAP[NUO][(i+1)+(ii*apDX)]-INT_WMAP[NUO][i+(ii*apDX)];
					if (lx<-360) lx=-360;
					if (lx> 359) lx=359;					
					int ly=INT_WMAP[NUO][i+((ii+1)*apDX)]-INT_WMAP[NUO][i+(ii*apDX)];
					if (ly<-360) ly=-360;
					if (ly> 359) ly=359;
					int wtx=LUTWT[lx+360], wty=LUTWT[ly+360];
					int aa=i-wtx;if (aa< 0) aa=0;if (aa>apDX-1) aa=apDX-1;
					int bb=ii-wty;if (bb< 0) bb=0;if (bb>apDY-1) bb=apDY-1;
					int cc=i+wtx;if (cc< 0) cc=0;if (cc>apDX-1) cc=apDX-1;
					int dd=ii+wty;if (dd< 0) dd=0;if (dd>apDY-1) dd=apDY-1;
					// LUTWT holds only magnitudes, so the sign of each difference picks the side,
					// e.g. lx=-100, ly=50 reads from x-25, y+12.
					if (lx<0) { 
						if (ly<0) pixel=INT_IMG[aa+(bb*apDX)];
						else pixel=INT_IMG[aa+(dd*apDX)];
					} else {
						if (ly<0) pixel=INT_IMG[cc+(bb*apDX)];
						else pixel=INT_IMG[cc+(dd*apDX)];
					}
				}
				IMG_WTR[i+(ii*apDX)]=pixel;
			}
		}

		g.drawImage(createImage(new MemoryImageSource(apDX,apDY,IMG_WTR,0,apDX)),0,0,null);

	}
	
	/**
	 * 3 injects disturbances into CUR, 0 advances the simulation into NUO, 2 clears both buffers;
	 * other values do nothing.
	 */
	public void AR_wavemap(int i) {
		if (i==3) {
			// Modes 1 to 4 set random heights 0..PW at every tenth row or column near the right,
			// left, bottom or top edge respectively.
			if (MODE==1) for (int j=1;j<=apDY-2;j+=10) INT_WMAP[CUR][(apDX-2)+(j*apDX)]=AR_util.AR_rand(PW);
			if (MODE==2) for (int j=1;j<=apDY-2;j+=10) INT_WMAP[CUR][2+(j*apDX)]=AR_util.AR_rand(PW);
			if (MODE==3) for (int j=1;j<=apDX-2;j+=10) INT_WMAP[CUR][j+((apDY-2)*apDX)]=AR_util.AR_rand(PW);
			if (MODE==4) for (int j=1;j<=apDX-2;j+=10) INT_WMAP[CUR][j+(2*apDX)]=AR_util.AR_rand(PW);
			// With drops enabled, a call adds a drop with chance 1/(SUNF+1).
			if (DROPS==1 && AR_util.AR_rand(SUNF)==0) INT_WMAP[CUR][AR_util.AR_rand(apDX-1)+(AR_util.AR_rand(apDY-1)*apDX)]=AR_util.AR_rand(PW);
			// A single source bounces across the area two pixels per step, reversing at a margin
			// of pnt.
			if (MODE==5) {
				int pnt=2;
				INT_WMAP[CUR][XS+(YS*apDX)]=AR_util.AR_rand(PW);
				XS+=DXS; if (XS>apDX-(2*pnt)) DXS=-pnt;if (XS<=pnt) DXS=pnt;
				YS+=DYS;if (YS>apDY-(2*pnt)) DYS=-pnt;if (YS<=pnt) DYS=pnt;
			}
		}
		if (i==0) {
			for (int j=1;j<apDX-1;j++) {
				for (int k1=1;k1<apDY-1;k1++){ 
					// Half the sum of the four neighbours in CUR minus the older value in NUO,
					// written back into NUO; edge cells are not updated.
					int wave=(((INT_WMAP[CUR][(j+1)+(k1*apDX)]+INT_WMAP[CUR][(j-1)+(k1*apDX)]
						+INT_WMAP[CUR][j+((k1+1)*apDX)]+INT_WMAP[CUR][j+((k1-1)*apDX)])>>1)-INT_WMAP[NUO][j+(k1*apDX)]);
					// Damps by 1/16 per step, e.g. 160 becomes 150, so ripples fade without new
					// input.
					INT_WMAP[NUO][j+(k1*apDX)]=(wave-(wave>>4));
				}
			}
		}
		if (i==2) { 
			for (int j=1;j<apDX-1;j++) {
				for (int k1=1;k1<apDY-1;k1++) {
					INT_WMAP[CUR][j+(k1*apDX)]=0;
					INT_WMAP[NUO][j+(k1*apDX)]=0;
				}
			}
		} 
	}

	/**
	 * Joins consecutive vertices with AR_line; no segment closes back to the first vertex.
	 */
	public void AR_wire_poly(int x3d,int y3d,int sx,int sy,int sz,int rx,int ry,int rz,Color col,AR_poly z3,int scal,Graphics g) {
		for (int l=0;l<z3.nlines-1;l++) {
			AR_line(x3d,y3d,sx,sy,sz,rx,ry,rz,col,z3.punto[l].x,z3.punto[l].y,
				z3.punto[l].z,z3.punto[l+1].x,z3.punto[l+1].y,z3.punto[l+1].z,scal,g);
		}
	}

	public String getAppletInfo() {
		return "Webmatic Water "+VER+" by Example Author - http://www.applet-author.example";
	}

   /**
    * Only InterruptedException is caught, so a missing or non-numeric numeric parameter aborts
    * init.
    */
   public void init() {
		apDIM=getSize();
   	apDX = apDIM.width;
		apDY = apDIM.height;
      MediaTracker tracker;
      
		try {
	      tracker = new MediaTracker(this);
	      REGCODE = getParameter("regcode");
	      IMG = getImage(getDocumentBase(),getParameter("bgimg"));
			FG_IMG = getImage(getDocumentBase(),getParameter("fgimg"));
			FG_X = Integer.parseInt(getParameter("fgimgx"));
			FG_Y = Integer.parseInt(getParameter("fgimgy"));
	      PW = Integer.parseInt(getParameter("waterpow"));
	      SUNF = Integer.parseInt(getParameter("watersunf"));
	      DROPS = Integer.parseInt(getParameter("waterdrops"));
	      MODE = Integer.parseInt(getParameter("watermode"));
	      TEXT = getParameter("scrolltext");
	      TEXTH = Integer.parseInt(getParameter("scrolltexth"));
	      DIR = Integer.parseInt(getParameter("scrolltextdir"));
	      TEXTV = Integer.parseInt(getParameter("scrolltextsp"));
	      // Colours are hexadecimal RGB strings, e.g. ff0000 for red.
	      TEXTCOL = new Color(Integer.parseInt(getParameter("scrolltextcol"),16));
	      TEXTF = Integer.parseInt(getParameter("scrolltextfont"));
	      BTEXT = getParameter("bottomtext");
	      BTEXTCOL = new Color(Integer.parseInt(getParameter("bottomtextcol"),16));
	      BTXTPOS = Integer.parseInt(getParameter("bottomtextalign"));
	      URL = getParameter("urltolink");
	      tracker.addImage(IMG,0);
       	// Waits for the background to load so PixelGrabber copies real pixels at applet size.
       	tracker.waitForID(0);
				
			INT_IMG = new int[apDX * apDY];
			INT_WMAP = new int[2][apDX * apDY];

			PixelGrabber pixels = new PixelGrabber(IMG,0,0,apDX,apDY,INT_IMG,0,apDX);
    	pixels.grabPixels();

			tracker.addImage(FG_IMG,1);
       	tracker.waitForID(1);
	    } catch (InterruptedException e) { }

		// Registered state requires the decoded code to appear in the uppercased page address,
		// minus the scheme for http pages; an empty decode forces demo state.
		if (REGCODE.length()>=10) {
			if (getDocumentBase().toString().toUpperCase().startsWith("HTTP://")) {
				String check = getDocumentBase().toString().substring(7).toUpperCase();
				if (check.indexOf(AR_util.AR_verify(REGCODE))!=-1) _fi=0;
			} else {
				if (getDocumentBase().toString().toUpperCase().indexOf(AR_util.AR_verify(REGCODE))!=-1) _fi=0;
			}
			if (AR_util.AR_verify(REGCODE).equals("")) _fi=1;
		} else {
			_fi=1;
		}

		// Only values 0 to 2 assign f2.
		if (TEXTF==0) f2 = new Font("TimesRoman",Font.BOLD,TEXTH);
		if (TEXTF==1) f2 = new Font("Arial",Font.BOLD,TEXTH);
		if (TEXTF==2) f2 = new Font("Courier",Font.BOLD,TEXTH);
		
		if (_fi==1) TEXT="http://www.applet-author.example";
		
		// DIR=1 starts just off the left edge and moves right; otherwise the text starts at the
		// right edge and moves left.
		if (DIR==1) SX=-getFontMetrics(f2).stringWidth(TEXT); else SX=apDX;

		VSCREEN=createImage(apDX,apDY);		
		GVSCREEN=VSCREEN.getGraphics();

		// AR_water needs LUTWT, so the tables must exist before start launches run.
		AR_setLUT();

	}

	/**
	 * Registered copies open urltolink, resolved against the code base, unless it is empty; a
	 * malformed URL is ignored.
	 */
	public final boolean mouseUp(Event evt,int x,int y) {
		try {
			if (_fi==0) {
				URL mring = new URL(getCodeBase(), URL);
				if (URL.compareTo("")!=0) getAppletContext().showDocument(mring);				
			} else {
				URL mring = new URL(getCodeBase(), "http://www.applet-author.example");
				getAppletContext().showDocument(mring);				
			}
		} catch (MalformedURLException e) {  }        
		return true;
	}

	public void paint(Graphics g) {
		g.drawImage(VSCREEN,0,0,null);
	}
	
  	public void run()
  	{
		int water=0;
	    double RAGG = 0;
		
	    	TIME=System.currentTimeMillis();
				// Clears both buffers, then seeds disturbances before the first step.
				AR_wavemap(2);
				AR_wavemap(3);
     	 while (true)
      {
	    		GVSCREEN.setColor(BTEXTCOL);
					AR_wavemap(0);
					AR_water(water,RAGG,GVSCREEN);	
					// After the swap, CUR holds the newest heights and NUO the older ones, as the
					// next step requires.
					int mom=CUR;CUR=NUO;NUO=mom;
					AR_wavemap(3);
					if (_fi==1) {GVSCREEN.drawString("Webmatic Water "+VER+" (demo)",1,apDY-1);
					} else {
						if (BTXTPOS==0) GVSCREEN.drawString(BTEXT,1,apDY-1);
						if (BTXTPOS==1) GVSCREEN.drawString(BTEXT,(apDX-getFontMetrics(f1).stringWidth(BTEXT))/2,apDY-1);
						if (BTXTPOS==2) GVSCREEN.drawString(BTEXT,apDX-getFontMetrics(f1).stringWidth(BTEXT),apDY-1);
					}
					GVSCREEN.drawImage(FG_IMG,FG_X,FG_Y,null);
					GVSCREEN.setFont(f2);
					GVSCREEN.setColor(TEXTCOL);
					GVSCREEN.drawString(TEXT,SX,apDY>>1);
					GVSCREEN.setColor(BTEXTCOL);
					// Once the text has fully left the far edge, it restarts from the opposite
					// side.
					if (DIR==1) {	SX+=TEXTV; if (SX>=apDX) SX=-getFontMetrics(f2).stringWidth(TEXT); 
					} else { SX-=TEXTV; if (SX<=-getFontMetrics(f2).stringWidth(TEXT)) SX=apDX; 	}	
	        		
	    			GVSCREEN.setFont(f1);
	    			
	          AR_waitfps(60);
	          Graphics g=getGraphics(); paint(g); g.dispose();
        
	    			try { Thread.yield(); } catch (Exception e) {}
	     }
  	}

	public void start() {
		RUN=new Thread(this);
		// Priority 1 equals Thread.MIN_PRIORITY.
		RUN.setPriority(1); 
		RUN.start();
	}
	public void stop() {
		RUN.stop();
	}
}
