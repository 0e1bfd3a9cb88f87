/*
 * Draws a line plot of evenly spaced samples into an offscreen image made by the given container,
 * with optional grid lines, axis labels, log scales and a saved second curve shown as an overlay.
 * Each setter only stores its state and sets the update flag, and getImage redraws only when that
 * flag is set. Drawing first derives the per-pixel scales. It then maps pixel columns to x values,
 * x values to interpolated samples and samples to pixel rows. The bottom 36 pixels are kept out of
 * the plot area for the x-axis labels.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;

public class Graph {

    /**
     * Dirty flag: every setter sets it and drawImage clears it, so the image is rebuilt only on
     * the next getImage after a change.
     */
    boolean bupdate=false;
    boolean boverlay=false;
    boolean bxmajor=false,bxminor=false,bxlabels=false,bxlogscl=false;
    boolean bymajor=false,byminor=false,bylabels=false,bylogscl=false;

    /**
     * Sample i lies at x value dmin+i*dres; datao, domin and dores hold the same for the overlay
     * curve.
     */
    float[] data={0,0};
    float[] datao={0,0};
    float dmin=0,dres=0;
    float domin=0,dores=0;
    /**
     * xscale and yscale are computed only in drawImage: units per pixel on a linear axis, or the
     * ratio of end to start value on a log axis.
     */
    float xmin=0,xmax=0,xscale=0;
    float ymin=0,ymax=0,yscale=0;
    int width=0,height=0;
    String xunit="",yunit="";

    Color cbackg=Color.black,cgraph=Color.red,cgover=new Color(150,150,255);
    Color cmajor=Color.white,cminor=Color.darkGray,ctext=Color.white;

    Container con;
    Image image;

    /**
     * The container is used only to create the offscreen image in setSize.
     */
    public Graph(Container c) {
        con=c;
    }

    /**
     * Pixel row of the main curve at column x, using the interpolated sample value.
     */
    public int getCoordinate(int x) {
        return getYCoordinate(getValue(x));
    }

    /**
     * Returns null while setSize has not produced an image.
     */
    public Image getImage() {
        if (bupdate) drawImage();
        return image;
    }

    public float getXValue(int x) {
        // Column 0 maps to xmin (or 1e-3 when xmin is 0) and column width maps to that times
        // xscale, with geometric steps in between.
        if (bxlogscl) return (xmin==0?1e-3f:xmin)*(float)Math.pow(xscale,(float)x/width);
        else return xmin+x*xscale;
    }

    /**
     * Converts the column's x value to a fractional sample index and interpolates linearly between
     * the two neighbouring samples. Example: dmin 0, dres 0.5 and x value 1.25 give index 2.5, so
     * the value lies halfway between data[2] and data[3]. Past the last pair, or with dres 0, the
     * value is 0.
     */
    public float getValue(int x) {
        if (dres==0) return 0;
        float xv=getXValue(x);
        xv=(xv-dmin)/dres;
        if ((int)xv<0 || (int)xv+1>data.length-1) return 0;
        return data[(int)xv]+(data[(int)xv+1]-data[(int)xv])*(xv-(int)xv);
    }

    public void hideOverlay() {
        boverlay=false;
        bupdate=true;
    }

    /**
     * Copies the current samples, so a later setData leaves the overlay curve unchanged.
     */
    public void saveOverlay() {
        int l=data.length;
        datao=new float[l];
        System.arraycopy(data,0,datao,0,l);
        domin=dmin;
        dores=dres;
        boverlay=true;
        bupdate=true;
    }

    public void setColors(Color cbg,Color cg,Color co,Color cmaj,Color cmin,Color ctx) {
        cbackg=cbg;
        cgraph=cg;
        cgover=co;
        cmajor=cmaj;
        cminor=cmin;
        ctext=ctx;
        bupdate=true;
    }

    /**
     * The array is copied, so changes the caller makes afterwards do not show until setData is
     * called again.
     */
    public void setData(float[] data,float min,float res) {
        int l=data.length;
        this.data=new float[l];
        System.arraycopy(data,0,this.data,0,l);
        dmin=min;
        dres=res;
        bupdate=true;
    }

    public void setSize(int w,int h) {
        width=w;
        height=h;
        // At 36 pixels or less there is no plot area above the label strip, so no image is made
        // and drawing is skipped.
        if (width>0 && height>36) {
            image=con.createImage(width,height);
            bupdate=true;
        } else image=null;
    }

    public void setXAxis(float min,float max,boolean bmajor,boolean bminor,boolean blogscl,boolean blabels,String unit) {
        setXMinMax(min,max);
        setXGridLines(bmajor,bminor);
        setXLogScale(blogscl);
        setXLabels(blabels,unit);
        bupdate=true;
    }

    public void setXMinMax(float min,float max) {
        xmin=min;
        xmax=max;
        bupdate=true;
    }

    public void setXGridLines(boolean bmajor,boolean bminor) {
        bxmajor=bmajor;
        bxminor=bminor;
        bupdate=true;
    }

    public void setXLogScale(boolean b) {
        bxlogscl=b;
        bupdate=true;
    }

    public void setXLabels(boolean b,String unit) {
        bxlabels=b;
        // The unit string is appended to each label value, so the leading space separates the two.
        xunit=" "+unit;
        bupdate=true;
    }

    public void setYAxis(float min,float max,boolean bmajor,boolean bminor,boolean blogscl,boolean blabels,String unit) {
        setYMinMax(min,max);
        setYGridLines(bmajor,bminor);
        setYLogScale(blogscl);
        setYLabels(blabels,unit);
        bupdate=true;
    }

    public void setYMinMax(float min,float max) {
        ymin=min;
        ymax=max;
        bupdate=true;
    }

    public void setYGridLines(boolean bmajor,boolean bminor) {
        bymajor=bmajor;
        byminor=bminor;
        bupdate=true;
    }

    public void setYLogScale(boolean b) {
        bylogscl=b;
        bupdate=true;
    }

    public void setYLabels(boolean b,String unit) {
        bylabels=b;
        yunit=" "+unit;
        bupdate=true;
    }

    private void drawImage() {
        if (image==null) return;
        bupdate=false;
        int l=data.length;
        float min=0,max=0,major1=1,major2=1,minor1=1,minor2=1;
        Graphics g=image.getGraphics();
        g.setColor(cbackg);
        g.fillRect(0,0,width,height);
        // When xmin equals xmax on a linear axis there is no fixed range, so each column advances
        // one sample from xmin.
        if (bxlogscl) xscale=(xmin==xmax || xmin==0?dres*width/1e-3f:xmax/xmin);
        else xscale=(xmin==xmax?dres:(xmax-xmin)/width);
        // This must follow the x scale, because getMaxValue and getMinValue sample the curve
        // through getValue, which reads xscale. The linear form spreads the range over the
        // height-36 plot rows.
        if (bylogscl) yscale=getMaxValue()/getMinValue();
        else yscale=(getMaxValue()-getMinValue())/(height-36);
        // grid spacing is 1, 2 or 5 times a power of ten, depending on the scale
        if (bxlabels || bxmajor || bxminor) {
            // The offset 2.3 targets roughly 200 pixels per major step, and the fractional part
            // picks a step of 1, 2 or 5 times a power of ten. Example: xscale 0.01 gives 0.3, so
            // the major step is 2 and the minor step 0.5, which is one major line every 200
            // columns.
            max=(float)(Math.log(xscale)/Math.log(10))+2.3f;
            min=(int)Math.floor(max);
            major1=(float)Math.pow(10,min);
            min=max-min;
            if (min<0.3) { minor1=major1*.2f; }
            else if (min<0.7) { minor1=major1*.5f; major1*=2; }
            else { minor1=major1; major1*=5; }
        }
        if (bylabels || bymajor || byminor) {
            max=(float)(Math.log(yscale)/Math.log(10))+2.3f;
            min=(int)Math.floor(max);
            major2=(float)Math.pow(10,min);
            min=max-min;
            if (min<0.3) { minor2=major2*.2f; }
            else if (min<0.7) { minor2=major2*.5f; major2*=2; }
            else { minor2=major2; major2*=5; }
        }
        g.setColor(cminor);
        if (bxminor && !bxlogscl) {
            // IEEEremainder leaves the nearest multiple of the step. If that multiple lies left of
            // xmin it moves up one step. Example: xmin 0.1 and step 0.5 give 0, which becomes 0.5.
            min=xmin-(float)Math.IEEEremainder(xmin,minor1);
            if (min<xmin) min+=minor1;
            max=xmin+xscale*width;
            for (float n=min;n<max;n+=minor1) g.drawLine(getXCoordinate(n),0,getXCoordinate(n),height-36);
        }
        if (byminor) {
            if (bylogscl) {
                min=getMinValue();
                max=getMaxValue();
                // Draws lines at 1 to 10 times the start of each decade from the bottom value; the
                // y>0 test ends the loop when the bottom value is zero or negative, where
                // multiplying could never reach max.
                for (float y=min;y>0 && y<max;y*=10) {
                    for (float n=y;n<=10*y;n+=y) g.drawLine(0,getYCoordinate(n),width-1,getYCoordinate(n));
                }
                g.drawLine(0,getYCoordinate(max),width-1,getYCoordinate(max));
            } else {
                min=ymin-(float)Math.IEEEremainder(ymin,minor2);
                if (min<ymin) min+=minor2;
                max=ymin+yscale*(height-36);
                for (float n=min;n<max;n+=minor2) g.drawLine(0,getYCoordinate(n),width-1,getYCoordinate(n));
            }
        }
        // No x grid lines or labels are drawn on a log x axis.
        if ((bxmajor || bxlabels) && !bxlogscl) {
            min=xmin-(float)Math.IEEEremainder(xmin,major1);
            if (min<xmin) min+=major1;
            max=xmin+xscale*width;
            if (bxlabels) {
                g.setColor(ctext);
                for (float n=min;n<max;n+=major1) g.drawString(n+xunit,getXCoordinate(n),height-20);
            }
            if (bxmajor) {
                g.setColor(cmajor);
                for (float n=min;n<max;n+=major1) g.drawLine(getXCoordinate(n),0,getXCoordinate(n),height-36);
            }
        }
        if (bymajor || bylabels) {
            if (bylogscl) {
                min=getMinValue();
                max=getMaxValue();
                // On a log y axis, major lines fall at the bottom value times each power of ten,
                // and no y labels are drawn.
                for (float n=min;n>0 && n<=max;n*=10) {
                    g.drawLine(0,getYCoordinate(n),width-1,getYCoordinate(n));
                }
            } else {
                min=ymin-(float)Math.IEEEremainder(ymin,major2);
                if (min<ymin) min+=major2;
                max=ymin+yscale*(height-36);
                if (bymajor) {
                    g.setColor(cmajor);
                    for (float n=min;n<max;n+=major2) g.drawLine(0,getYCoordinate(n),width-1,getYCoordinate(n));
                }
                if (bylabels) {
                    g.setColor(ctext);
                    // Labels start at the left edge, with their baseline on the grid line.
                    for (float n=min;n<max;n+=major2) g.drawString(n+yunit,0,getYCoordinate(n));
                }
            }
        }
        // The overlay is drawn before the main curve, so the main curve stays on top where they
        // cross; each curve is a polyline with one point per column.
        if (boverlay) {
            g.setColor(cgover);
            int n=getOverlayCoordinate(0);
            for (int i=1;i<width;i++) {
                l=getOverlayCoordinate(i);
                g.drawLine(i-1,n,i,l);
                n=l;
            }
        }
        g.setColor(cgraph);
        int n=getCoordinate(0);
        for (int i=1;i<width;i++) {
            l=getCoordinate(i);
            g.drawLine(i-1,n,i,l);
            n=l;
        }
    }

    /**
     * A fixed range applies when ymin differs from ymax. Otherwise every column is scanned, and on
     * a log axis the maximum is rounded up to a power of ten, e.g. 37 becomes 100.
     */
    private float getMaxValue() {
        if (ymin!=ymax) return ymax;
        float max=getValue(0);
        for (int i=1;i<width;i++) max=Math.max(max,getValue(i));
        if (bylogscl) return (float)Math.pow(10,Math.ceil(Math.log(max)/Math.log(10)));
        else return max;
    }

    private float getMinValue() {
        // Only log autoscale scans; linear autoscale keeps ymin as the bottom. The scan result is
        // floored to a power of ten, e.g. 0.04 becomes 0.01.
        if (ymin!=ymax || !bylogscl) return ymin;
        float min=getValue(0);
        for (int i=1;i<width;i++) min=Math.min(min,getValue(i));
        if (bylogscl) return (float)Math.pow(10,Math.floor(Math.log(min)/Math.log(10)));
        else return min;
    }

    private int getOverlayCoordinate(int x) {
        return getYCoordinate(getOverlayValue(x));
    }

    private float getOverlayValue(int x) {
        // Same interpolation as getValue, applied to the saved overlay samples.
        if (dores==0) return 0;
        float xv=getXValue(x);
        xv=(xv-domin)/dores;
        if ((int)xv<0 || (int)xv+1>datao.length-1) return 0;
        return datao[(int)xv]+(datao[(int)xv+1]-datao[(int)xv])*(xv-(int)xv);
    }

    /**
     * Inverse of getXValue, rounded to a pixel column.
     */
    private int getXCoordinate(float x) {
        if (xscale==0) return 0;
        if (bxlogscl) return Math.round(width*(float)(Math.log(x/(xmin==0?1e-3:xmin))/Math.log(xscale)));
        else return Math.round((x-xmin)/xscale);
    }

    /**
     * Row 0 holds the top value and row height-36 the bottom value. Example: height 236 and range
     * 0 to 100 give yscale 0.5, so y 50 lands on row 100. Under autoscale each call rescans every
     * column through getMaxValue or getMinValue.
     */
    private int getYCoordinate(float y) {
        if (yscale==0) return 0;
        if (bylogscl) return Math.round((height-36)*(float)(Math.log(getMaxValue()/y)/Math.log(yscale)));
        else return Math.round(height-36-(y-getMinValue())/yscale);
    }

}
