# Builds the native libraries into target/native; Maven runs it with JAVA_HOME set to its JDK.
OUT = target/native
CFLAGS = -shared -fPIC -Wall -O2

$(OUT)/libjmaxl.so: src/main/c/jmaxl.c stubs/maxl/maxl.h $(OUT)/libmaxl.so
	gcc $(CFLAGS) -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux -Istubs/maxl -o $@ $< -L$(OUT) -lmaxl -Wl,-rpath,'$$ORIGIN'

$(OUT)/libmaxl.so: stubs/maxl/maxl.c stubs/maxl/maxl.h
	mkdir -p $(OUT)
	gcc $(CFLAGS) -o $@ $<
